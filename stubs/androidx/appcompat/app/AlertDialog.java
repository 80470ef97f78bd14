/* Stand-in for AppCompat's AlertDialog, whose resources only the Android Gradle build links:
   it hands every call on to the framework's android.app.AlertDialog. */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

/**
 * Unlike AppCompat's AlertDialog, which is a Dialog, this stub offers only show() and wraps a
 * framework dialog.
 */
public class AlertDialog {
    private final android.app.AlertDialog dialog;

    AlertDialog(android.app.AlertDialog dialog) { this.dialog = dialog; }

    public void show() { dialog.show(); }

    public static class Builder {
        private final android.app.AlertDialog.Builder b;

        public Builder(Context ctx) { b = new android.app.AlertDialog.Builder(ctx); }
        public Builder setTitle(CharSequence title) { b.setTitle(title); return this; }
        public Builder setMessage(CharSequence message) { b.setMessage(message); return this; }
        public Builder setView(View view) { b.setView(view); return this; }
        public Builder setPositiveButton(int textId, OnClickListener l) { b.setPositiveButton(textId, l); return this; }
        public Builder setNegativeButton(int textId, OnClickListener l) { b.setNegativeButton(textId, l); return this; }
        public AlertDialog create() { return new AlertDialog(b.create()); }
    }
}
