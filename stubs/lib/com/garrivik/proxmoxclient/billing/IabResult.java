// Part of the stand-in for the in-app billing helper (a client of the store's billing service,
// which can't be had here): the result of a billing call.
package com.garrivik.proxmoxclient.billing;

public class IabResult {
    public static final int OK = 0;
    public static final int ERROR = 6;
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
