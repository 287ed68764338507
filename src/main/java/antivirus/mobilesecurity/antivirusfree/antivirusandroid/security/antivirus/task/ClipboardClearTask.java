/*
 * Empties the system clipboard by setting its text to an empty string, choosing the clipboard API
 * by platform level.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

public class ClipboardClearTask extends BaseTask {

    @Override
    public boolean execute() {
        final AntivirusApp app = AntivirusApp.getInstance();

        // The clearing runs inside a Runnable handed to f.b, and execute returns true once it has
        // been handed over, whatever happens to the clipboard.
        com.dianxinos.library.i.f.b(new Runnable() {

            @Override
            public void run() {

                // Both branches call clearClipboard, and the overload is picked at compile time
                // from the declared type: the content ClipboardManager on HONEYCOMB and later, the
                // older text ClipboardManager before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    clearClipboard(clipboard);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) app
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clearClipboard(clipboard);
                }
            }

            @SuppressWarnings("deprecation")
            private void clearClipboard(android.text.ClipboardManager clipboard) {
                clipboard.setText("");
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private void clearClipboard(ClipboardManager clipboard) {
                clipboard.setText("");
            }
        });

        return true;
    }

}
