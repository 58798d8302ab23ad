// Stands in for the support library's AlertDialog (android.support.v7.app.AlertDialog) under the
// obfuscated names the app's code uses; AppCompat is not on the class path, so this is the
// framework's AlertDialog. The screens keep it as a Dialog, so it extends rather than wraps it.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /**
     * What the builder collects: a is the Context, f the title.
     */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    /**
     * The builder.
     */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** Creates the dialog; a button appears only when its listener was given. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.message);
            dialog.setView(a.view);
            if (a.positive != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            }
            if (a.negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            }
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
