#!/bin/sh
# Stand-in for the HQ agent's control script. "status" prints where the agent's HQ server is, from
# ../conf/agent.properties; "start SERVER_ID [INSTALLPATH]" runs the agent stand-in for that server.
home=$(cd "$(dirname "$0")/.." && pwd)
top=$(cd "$home/../.." && pwd)
case "$1" in
status)
    echo "Agent home: $home"
    sed -n -e 's/^agent\.setup\.camIP=/Server IP address: /p' -e 's/^agent\.setup\.camPort=/Server port: /p' \
        "$home/conf/agent.properties"
    ;;
start)
    shift
    exec java -cp "$top/target/classes:$(cat "$top/target/classpath.txt")" org.hyperic.hq.agent.AgentMain "$home" "$@"
    ;;
*)
    echo "usage: $0 status | start SERVER_ID [INSTALLPATH]" >&2
    exit 1
    ;;
esac
