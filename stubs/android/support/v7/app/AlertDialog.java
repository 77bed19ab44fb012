// Stand-in for the Android support library's AlertDialog with its Builder, kept under the shrunk
// builder method names the app calls; the dialog itself is the framework's android.app.AlertDialog.
// From the two call sites: b(message) sets the message, a(OnClickListener) the positive (OK)
// button, b(OnClickListener) the negative (Cancel) button, a(OnCancelListener) the cancel
// listener, a(View) the content view, b() creates the dialog. a() takes no value and sits in a
// chain that also sets a cancel listener, which only ever runs for a cancelable dialog, so a()
// marks the dialog cancelable (back key and outside touch close it).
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
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Cancelable: back key and outside touch cancel the dialog. */
        public Builder a() {
            this.cancelable = true;
            return this;
        }

        /** The message shown. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** The positive button, labelled OK. */
        public Builder a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** The negative button, labelled Cancel. */
        public Builder b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog (not yet shown). */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(this.context);
            if (this.message != null) {
                dialog.setMessage(this.message);
            }
            if (this.view != null) {
                dialog.setView(this.view);
            }
            if (this.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, this.context.getText(android.R.string.ok), this.positiveListener);
            }
            if (this.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, this.context.getText(android.R.string.cancel), this.negativeListener);
            }
            dialog.setCancelable(this.cancelable);
            dialog.setOnCancelListener(this.cancelListener);
            return dialog;
        }
    }
}
