/*
 * Stand-in for the Android support library's AlertDialog under its shortened name "c", with its
 * Builder "c.a". The builder's field "a" holds its parameters under the library's short names:
 * a = Context, f = title, h = message, i/j = positive button text and listener, l/n = negative
 * button text and listener, o = cancel listener, z = content view. The dialog itself is the
 * framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Extends the framework AlertDialog, unlike the library's dialog, so its buttons can be read
 * through that class.
 */
public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener j;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        public DialogInterface.OnCancelListener o;
        public View z;
    }

    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        public a a(View view) {
            a.z = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.o = listener;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.h);
            if (a.z != null) {
                dialog.setView(a.z);
            }
            if (a.i != null) {
                dialog.setButton(BUTTON_POSITIVE, a.i, a.j);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.o);
            return dialog;
        }
    }
}
