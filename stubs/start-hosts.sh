#!/bin/sh
# Starts in the background the hosts that the group manager needs, logging under target/: the
# Fabric registry (a real ZooKeeper server on 127.0.0.1:2181, loaded with
# fabric-registry/registry.properties) and the HQ server stand-in on 127.0.0.1:7080 (with
# hq-server/inventory.properties). Run it after the build.
cd "$(dirname "$0")/.." || exit 1
cp="target/classes:$(cat target/classpath.txt)" || exit 1
java -cp "$cp" -Dzookeeper.admin.enableServer=false org.apache.zookeeper.server.ZooKeeperServerMain \
    stubs/fabric-registry/zoo.cfg > target/fabric-registry.log 2>&1 &
echo $! > target/hosts.pid
java -cp "$cp" org.hyperic.hq.server.HQServer 7080 stubs/hq-server/inventory.properties > target/hq-server.log 2>&1 &
echo $! >> target/hosts.pid
java -cp "$cp" org.fusesource.hq.plugin.fuse.registry.RegistryLoader 127.0.0.1:2181 \
    stubs/fabric-registry/registry.properties 2>> target/fabric-registry.log || exit 1
for i in 1 2 3 4 5 6 7 8 9 10; do
    grep -q listening target/hq-server.log && break
    sleep 1
done
cat target/hq-server.log
echo "Groups are printed to target/hq-server.log. Stop the hosts with: kill \$(cat target/hosts.pid)"
