package org.hyperic.hq.hqapi1.types;

import java.io.Serializable;

/**
 * Stand-in for the HQ API's Response: the status of a call to the HQ server, and its error when
 * it failed.
 */
public class Response implements Serializable {

    private ResponseStatus status;
    private ServiceError error;

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public ServiceError getError() {
        return error;
    }

    public void setError(ServiceError error) {
        this.error = error;
    }
}
