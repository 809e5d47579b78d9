/*
 * Wraps an int result code; the static SUCCESS and FAIL fields hold 0 and 1.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class Result {
    public static int SUCCESS = 0;
    public static int FAIL = 1;
    private int resultCode;
    public Result(int resultCode)
    {
        this.resultCode = resultCode;
    }


    public int getResultCode() {
        return resultCode;
    }
}
