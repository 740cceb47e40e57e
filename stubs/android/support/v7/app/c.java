package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for appcompat's obfuscated alert dialog class (c, with its builder c.a), which can't be
 * had. It is appcompat's AlertDialog; the builder has only the members the screens call and hands
 * them on to the dialog.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelOnTouchOutside;

        public a(Context context) {
            this.context = context;
        }

        /** The message. */
        public a b(String message) {
            this.message = message;
            return this;
        }

        /** The positive ("OK") button. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** The negative ("Cancel") button. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Lets a tap outside the dialog cancel it, as back does. */
        public a a() {
            cancelOnTouchOutside = true;
            return this;
        }

        /** The dialog's content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);

            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok),
                        positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            }
            if (cancelOnTouchOutside) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
