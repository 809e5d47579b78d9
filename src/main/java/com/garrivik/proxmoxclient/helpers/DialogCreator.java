/*
 * Builds and shows the app's dialogs, each handing the user's answer back through a small callback
 * interface. Every builder checks MainActivity.active first and, when it is false, shows nothing
 * and never calls its callback; createLoadingDialog differs by always building and returning its
 * dialog and only skipping show. Values are read from the custom views when the positive button is
 * pressed, not when the dialog is built. Abort and discard buttons have empty handlers, so
 * cancelling calls no callback.
 */
package com.garrivik.proxmoxclient.helpers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.activity.MainActivity;
import com.garrivik.proxmoxclient.view.CreateSnapshotView;
import com.garrivik.proxmoxclient.view.OtpView;
import com.garrivik.proxmoxclient.view.RateView;
import com.garrivik.proxmoxclient.view.UsernamePasswordView;

import java.security.cert.X509Certificate;

public class DialogCreator {

    /**
     * The rating reaches the callback as a float read from the RateView when OK is pressed.
     */
    public static void createRateDialog(Context context, OnRateDialogResult onRateDialogResult){
        if(MainActivity.active){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.rate_experience);
            final RateView view = new RateView(context);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                onRateDialogResult.OnRateDialogResult(view.getRating());
            });
            builder.setNegativeButton(R.string.abort, (dialog, which) -> {

            });
            builder.create().show();
        }
    }

    /**
     * The username field is prefilled with defaultuser; both fields are read only when OK is
     * pressed.
     */
    public static void createUsernamePasswordDialog(Context context, String defaultuser, OnUsernamePasswordDialogResult resultListener){
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.enter_password);
            builder.setTitle(R.string.password_required);
            final UsernamePasswordView view = new UsernamePasswordView(context);
            view.setUsername(defaultuser);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                resultListener.OnUsernamePassword(view.getUsername(), view.getPassword());
            });
            builder.setNegativeButton(R.string.abort, (dialog, which) -> {

            });
            builder.create().show();
        }
    }

    /**
     * The check repeats the one in the overload it calls, which receives an empty default user.
     */
    public static void createUsernamePasswordDialog(Context context, OnUsernamePasswordDialogResult resultListener){
        if(MainActivity.active) {
            createUsernamePasswordDialog(context, "", resultListener);
        }
    }

    /**
     * OnDismiss runs only from the OK button, not when the dialog is closed by back press or an
     * outside touch.
     */
    public static void createAlertDialog(Context context, String title, String message, OnAlertDialogResult resultListener){
        if(MainActivity.active){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                resultListener.OnDismiss();
            });
            builder.create().show();
        }
    }

    /**
     * The entered code is passed back as text from OtpView.
     */
    public static void createOtpDialog(Context context, OnOtpDialogResult resultListener){
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.enter_otp);
            builder.setTitle(R.string.otp_required);
            final OtpView view = new OtpView(context);
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                resultListener.OnOtp(view.getOtp());
            });
            builder.setNegativeButton(R.string.abort, (dialog, which) -> {

            });
            builder.create().show();
        }
    }

    /**
     * The message lists each certificate's toString on its own line, and both buttons return the
     * same array so the caller can store or drop it.
     */
    public static void createCertificateDialog(Context context, X509Certificate[] certs, OnCertificateDialogResult result){
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            StringBuilder certificateText = new StringBuilder();
            for(X509Certificate cert: certs){
                certificateText.append(cert.toString() + "\n");
            }
            builder.setMessage(certificateText.toString());
            builder.setTitle(R.string.untrusted_certificate);
            builder.setPositiveButton(R.string.accept, (dialog, which) -> {
                result.OnAcceptCertificate(certs);
            });
            builder.setNegativeButton(R.string.deny, (dialog, which) -> {
                result.OnDenyCertificate(certs);
            });
            builder.create().show();
        }
    }

    /**
     * The caller owns the returned dialog and must dismiss it; an outside touch cannot close it,
     * but the back button is not blocked here.
     */
    public static ProgressDialog createLoadingDialog(Context context){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        if(MainActivity.active) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Unlike the dialogs with an abort button, both answers reach the callback.
     */
    public static void createQuestionDialog(Context context, String question, OnQuestionResult resultListener) {
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(question);
            builder.setTitle(R.string.attention);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                resultListener.OnYes();
            });
            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                resultListener.OnNo();
            });
            builder.create().show();
        }
    }

    /**
     * Name, description and the include-RAM flag are all read from CreateSnapshotView when Create
     * is pressed.
     */
    public static void createSnapshotCreateDialog(Context context, OnSnapshotCreateResult onSnapshotCreateResult) {
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.enter_details);
            builder.setTitle(R.string.create_snapshot);
            final CreateSnapshotView view = new CreateSnapshotView(context);
            builder.setView(view);
            builder.setPositiveButton(R.string.create, (dialog, which) -> {
                onSnapshotCreateResult.OnSnapshotCreateResult(view.getName(), view.getDescription(), view.getIncludeRAM());
            });
            builder.setNegativeButton(R.string.abort, (dialog, which) -> {

            });
            builder.create().show();
        }
    }

    /**
     * The caller's view is shown as given and passed back unchanged on save, so the caller reads
     * its own fields.
     */
    public static void createEditDialog(Context context, View view, OnEditDialogResult onEditDialogResult){
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setPositiveButton(R.string.save, (dialog, which) -> {
                onEditDialogResult.OnEditDialogResult(view);
            });
            builder.setNegativeButton(R.string.discard, (dialog, which) -> {

            });
            builder.create().show();
        }
    }

    public static void createAddDialog(Context context, OnAddDialogResult onAddDialogResult) {
        if(MainActivity.active) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // index is the zero-based position of the tapped entry in the vm_edit_add array, and
            // tapping an entry also closes the dialog.
            builder.setItems(R.array.vm_edit_add, (dialog, index) -> {
                onAddDialogResult.OnAddDialogResult(index);
            });
            builder.setNegativeButton(R.string.discard, (dialog, which) -> {

            });
            builder.create().show();
        }
    }

    public interface OnRateDialogResult {
        void OnRateDialogResult(float rating);
    }

    public interface OnUsernamePasswordDialogResult {
        void OnUsernamePassword(String username, String password);
    }

    public interface OnAlertDialogResult {
        void OnDismiss();
    }

    public interface OnOtpDialogResult {
        void OnOtp(String otp);
    }

    /**
     * One method per button, each receiving the certificates that were shown.
     */
    public interface OnCertificateDialogResult {
        void OnAcceptCertificate(X509Certificate[] certs);

        void OnDenyCertificate(X509Certificate[] certs);
    }

    /**
     * One method per answer button of createQuestionDialog.
     */
    public interface OnQuestionResult {
        void OnYes();

        void OnNo();
    }

    public interface OnSnapshotCreateResult {
        void OnSnapshotCreateResult(String name, String description, boolean includeRAM);
    }

    public interface OnEditDialogResult {
        void OnEditDialogResult(View view);
    }

    /**
     * id receives the tapped list position from createAddDialog.
     */
    public interface OnAddDialogResult {
        void OnAddDialogResult(int id);
    }
}
