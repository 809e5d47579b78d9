// Stand-in for the fingerprint dialog library's callback (the library is not served by any registry).
package me.aflak.libraries.callback;

public interface FingerprintDialogCallback {
    void onAuthenticationSucceeded();

    void onAuthenticationCancel();
}
