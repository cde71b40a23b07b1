/*
 * Wraps a dialog click listener and drops its reference to it when the dialog's window detaches.
 * Clicks pass through until then and are ignored afterward. attachTo sets up the release, so a
 * wrapper that is never attached keeps its delegate for as long as the wrapper lives.
 */
package app.chat;

import android.app.Dialog;
import android.view.ViewTreeObserver;
import android.content.DialogInterface;

/**
 * A dialog button listener that lets go of its delegate, and so of the screen the delegate holds,
 * once the dialog's window is detached.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener delegate;

    /**
     * Private, so instances come only from wrap.
     */
    private DialogClickListener(DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    public static DialogClickListener wrap(DialogInterface.OnClickListener delegate) {
        return new DialogClickListener(delegate);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // After detach the delegate is null, so a late click does nothing.
        if (delegate != null) delegate.onClick(dialog, which);
    }

    /** Call after the dialog is created and before it is shown. */
    public void attachTo(Dialog dialog) {
        // The listener is registered on the decor view's tree, which sees the window's attach and
        // detach.
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {
            }

            @Override
            public void onWindowDetached() {
                // Clearing the only reference lets the delegate, and whatever it holds, be
                // collected while the dialog object may still exist.
                delegate = null;
            }
        });
    }
}
