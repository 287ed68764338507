/*
 * Deletes files under each of a list of paths, then records the time of the run in AntivirusPrefs.
 * The constructor's mode chooses how the walk runs: inside a Runnable handed to f.a for 1, on the
 * calling thread for 2, and not at all for any other value. The time is saved in every case.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LogCleanTask extends BaseTask {

    private final List<String> paths;

    private final int mode;

    public LogCleanTask(
            final List<String> paths, final int mode
            ) {

        this.paths = paths;
        this.mode = mode;
    }

    @Override
    public boolean execute() {
        if (mode == 1) {
            com.dianxinos.library.i.f.a(new Runnable() {

                @Override
                public void run() {
                    clearLogs();
                }
            });
        } else if (mode == 2) {
            clearLogs();
        }

        AntivirusPrefs.getInstance(
                AntivirusApp.getInstance()).setLastLogScanTime(
                System.currentTimeMillis());

        return true;
    }

    /**
     * A null list and null entries are skipped. The suffix "log" has no dot, so any path ending in
     * those letters matches, "catalog" included.
     */
    final void clearLogs() {
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    deleteFilesExcept(new File(path), "log");
                }
            }
        }

    }

    public static void deleteFilesExcept(final File file, final String ext) {
        if (file == null || ext == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            if (file.getAbsolutePath().endsWith(ext)) {
                file.delete();
            }
        } else {
            // Depth-first walk; a folder is deleted once all its subfolders have been handled
            List<File> zeroSizeFolderList = new ArrayList<File>();
            Stack<File> folderStack = new Stack<File>();
            folderStack.push(file);
            while (!folderStack.isEmpty()) {
                File f = folderStack.peek();

                if (zeroSizeFolderList.contains(f)) {
                    f.delete();
                    folderStack.pop();
                    zeroSizeFolderList.remove(f);
                    continue;
                }
                if (f.isFile()) {
                    f.delete();
                    folderStack.pop();
                } else if (f.isDirectory()) {
                    File[] subFiles = f.listFiles();
                    if (subFiles != null && subFiles.length != 0) {
                        for (int i = 0; i < subFiles.length; i++) {
                            File subFile = subFiles[i];
                            if (subFile.isDirectory()) {
                                folderStack.push(subFile);
                            } else {
                                // Files directly inside a folder are deleted unless their path
                                // ends with ext. A kept file leaves its folder non-empty, and
                                // File.delete does not remove a non-empty folder.
                                if (!subFile.getAbsolutePath().endsWith(ext)) {
                                    subFile.delete();
                                }
                            }
                        }

                    }
                    // If no subfolder was pushed, f is still on top and is deleted at once;
                    // otherwise it is set aside and deleted when it returns to the top. For folder
                    // R holding subfolder S and file x.txt: S is pushed, x.txt is deleted and R is
                    // set aside, then S is deleted, then R.
                    if (f == folderStack.peek()) {
                        f.delete();
                        folderStack.pop();
                    } else {
                        zeroSizeFolderList.add(f);
                    }
                } else {
                    // A path that is neither file nor folder, such as one removed during the walk,
                    // is popped so the loop keeps moving.
                    f.delete();
                    folderStack.pop();
                }
            }
        }

    }

}
