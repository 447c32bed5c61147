package org.hyperic.hq.hqapi1.types;

import java.io.Serializable;

/**
 * Stand-in for the HQ API's ServiceError: why the HQ server refused a call.
 */
public class ServiceError implements Serializable {

    private String errorCode;
    private String reasonText;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }
}
