/*
 * Pairs an API call's payload with an int result code; every ApiClient method that builds one
 * passes Result.SUCCESS as the code.
 */
package com.garrivik.proxmoxclient.pve;

public class ObjectResult<T> {
    private T object;
    private int resultCode;

    public ObjectResult(T object, int resultCode) {
        this.object = object;
        this.resultCode = resultCode;
    }

    public T getObject() {
        return object;
    }

    public int getResultCode() {
        return resultCode;
    }
}
