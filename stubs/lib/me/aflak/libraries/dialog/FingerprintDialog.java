// Stand-in for the fingerprint dialog library (not served by any registry): a dialog with the given
// title and message that authenticates through FingerprintManagerCompat. Success dismisses it and
// calls onAuthenticationSucceeded; its cancel button calls onAuthenticationCancel.
package me.aflak.libraries.dialog;

import android.app.AlertDialog;
import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import me.aflak.libraries.callback.FingerprintDialogCallback;

public class FingerprintDialog {
    private final Context context;
    private int title;
    private int message;
    private FingerprintDialogCallback callback;

    private FingerprintDialog(Context context) {
        this.context = context;
    }

    public static FingerprintDialog initialize(Context context) {
        return new FingerprintDialog(context);
    }

    public FingerprintDialog title(int title) {
        this.title = title;
        return this;
    }

    public FingerprintDialog message(int message) {
        this.message = message;
        return this;
    }

    public FingerprintDialog callback(FingerprintDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        CancellationSignal cancellationSignal = new CancellationSignal();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    cancellationSignal.cancel();
                    callback.onAuthenticationCancel();
                })
                .create();
        dialog.show();
        // Only success is handled here: failed reads and errors leave the dialog open with its
        // text unchanged, whereas the library's dialog shows a status message for them.
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        dialog.dismiss();
                        callback.onAuthenticationSucceeded();
                    }
                }, null);
    }
}
