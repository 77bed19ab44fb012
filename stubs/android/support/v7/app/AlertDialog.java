// Stand-in for the Android support library's AlertDialog with the Builder members the app calls;
// the dialog itself is the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Cancelable: back key and outside touch cancel the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The message shown. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The content view. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveTextId = textId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeTextId = textId;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog (not yet shown). */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(this.context);
            if (this.message != null) {
                dialog.setMessage(this.message);
            }
            if (this.view != null) {
                dialog.setView(this.view);
            }
            // Here a null listener leaves the button out; in the library a button with text and a
            // null listener is still shown and dismisses the dialog.
            if (this.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, this.context.getText(this.positiveTextId), this.positiveListener);
            }
            if (this.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, this.context.getText(this.negativeTextId), this.negativeListener);
            }
            dialog.setCancelable(this.cancelable);
            dialog.setOnCancelListener(this.cancelListener);
            return dialog;
        }
    }
}
