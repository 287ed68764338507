/*
 * Reads the current clipboard text and reports it as a scan event, between a start event 302 and
 * an end event 301. The read runs inside a Runnable passed to com.dianxinos.library.i.f.b, and the
 * calling thread blocks on a one-count latch until that Runnable finishes, so unless interrupted,
 * startScan returns only after any text event 300 has been dispatched.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.TextUtils;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanController;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;

import java.util.concurrent.CountDownLatch;

/**
 * 剪切板扫描任务
 *
 */
public class ClipboardScanTask extends AbstractScanTask {

    CountDownLatch latch;

    @Override
    public void startScan(ScanController controller) {
        dispatch(302, 0, 0, null);

        // When "virus_clipboard" is whitelisted, the clipboard is not read, but the start and end
        // events are still sent.
        if (ScanWhitelist.getInstance().isIgnored("virus_clipboard")) {
            // do nothing
        } else {
            final AntivirusApp app = AntivirusApp.getInstance();
            latch = new CountDownLatch(1);
            // 在其他线程读取剪切板，并等待其完成
            com.dianxinos.library.i.f.b(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (null != clipboard) {
                        checkClipboard(clipboard);
                    }
                    // countDown is the Runnable's last step and releases the await below; it also
                    // runs when no clipboard service is returned.
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the interrupt is kept and the end event is still
                // sent, possibly before the clipboard has been read.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        dispatch(301, 0, 0, null);
    }

    private void checkClipboard(ClipboardManager clipboard) {
        // Only non-empty text produces event 300, and that event is dispatched from the Runnable's
        // thread, not the caller's.
        if (clipboard.hasText()) {
            CharSequence text = clipboard.getText();
            if (null != text) {
                String value = text.toString();
                if (!TextUtils.isEmpty(value)) {
                    dispatch(300, 0, 0, value);
                }
            }
        }
    }

}
