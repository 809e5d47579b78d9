/*
 * Runs work on a new thread and delivers its result or error to listeners set with then and
 * onError. run passes this Promise to the runnable, which calls resolve or cancel; an exception it
 * throws is routed to cancel. With an Activity context both deliveries are posted to its UI
 * thread, otherwise the listener runs on the calling thread. The listeners are read only at
 * delivery time, so they must be set before resolve or cancel is called.
 */
package com.garrivik.proxmoxclient.helpers;

import android.app.Activity;
import android.content.Context;

public class Promise<T>
{
    OnSuccessListener<T> onSuccessListener;
    OnErrorListener onErrorListener;
    Context context;

    public Promise(Context context){
        this.context = context;
    }

    public Promise() {
    }

    public Promise<T> onError(OnErrorListener onError){
        onErrorListener = onError;
        return this;
    }

    public Promise<T> then(OnSuccessListener<T> onSuccess){
        onSuccessListener = onSuccess;
        return this;
    }

    public void resolve(T result){
        if(context instanceof Activity){
            ((Activity) context).runOnUiThread(() -> onSuccessListener.onSuccess(result));
        } else
            onSuccessListener.onSuccess(result);
    }

    public void run(PromiseRunnable<T> runnable){
        Promise<T> self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // self is this Promise, letting the runnable resolve or cancel it from the
                    // background thread.
                    runnable.Run(self);
                } catch (Exception e) {
                    cancel(e);
                }
            }
        }).start();
    }

    public void cancel(Exception e){
        if(context instanceof Activity){
            ((Activity) context).runOnUiThread(() -> onErrorListener.onError(e));
        } else
            onErrorListener.onError(e);
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnErrorListener {
        void onError(Exception e);
    }

    public interface PromiseRunnable<T> {
        void Run(Promise<T> promise) throws Exception;
    }
}
