package ru.prinotix.ads;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its target weakly, so pending messages do not keep it alive.
 */
abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> reference;

    WeakReferenceHandler(T reference) {
        this.reference = new WeakReference<T>(reference);
    }

    /**
     * Messages that arrive after the target is gone are dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        T object = reference.get();
        if (object != null) {
            handleMessage(object, msg);
        }
    }

    /**
     * Runs on this Handler's Looper thread, and only while the target is still strongly held
     * elsewhere.
     */
    protected abstract void handleMessage(T object, Message msg);
}
