/*
 * Carries a login outcome as an int code (SUCCESS 0, FAIL 1, OTP_REQUESTED 2) with an optional
 * message; ApiClient.Login creates only SUCCESS, with a null message.
 */
package com.garrivik.proxmoxclient.pve;

public class LoginResult {
    public static int SUCCESS = 0;
    public static int FAIL = 1;
    public static int OTP_REQUESTED = 2;

    private String message;
    private int result_code;

    public LoginResult(int result_code, String message){
        this.result_code = result_code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getResultCode() {
        return result_code;
    }
}
