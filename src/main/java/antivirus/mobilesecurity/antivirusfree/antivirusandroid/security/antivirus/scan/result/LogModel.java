/*
 * Represents an app that leaves log output, as one result row. The constructor fixes type 5, which
 * CREATOR uses to rebuild this class, and category 2. The list of log lines is the only extra
 * state: it is written after the base fields and read back in the same order. The list is exposed
 * through getLogs, but every text shown in the row, including the detail, comes from fixed
 * resources.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

import java.util.List;

/**
 * 有log的应用
 */
public class LogModel extends VirusModel {
    /**
     * The captured log lines. A null list survives a parcel round trip as null, because
     * writeStringList and createStringArrayList both handle the null case.
     */
    private List<String> logs;

    public LogModel() {
        setType(5);
        setCategory(2);
    }

    LogModel(Parcel in) {
        super(in);
        // The list is read after super(in) consumes the base fields, matching the order
        // writeToParcel uses.
        logs = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(logs);
    }

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    @Override
    public String getTitle() {
        return AntivirusApp.getInstance().getString(R.string.antivirus_app_has_log);
    }


    @Override
    public String getDescription() {
        return AntivirusApp.getInstance().getString(R.string.antivirus_log_suggestion);
    }

    @Override
    public String getDetail() {
        // The detail is a fixed string; the logs themselves are not shown through it.
        return AntivirusApp.getInstance().getResources().getString(R.string.antivirus_log_des);
    }

    @Override
    public Drawable getIcon() {
        return ContextCompat.getDrawable(AntivirusApp.getInstance(), R.drawable.antivirus_log_item);
    }

    @Override
    public Drawable getSecondaryIcon() {
        // The secondary icon reuses the main icon.
        return getIcon();
    }

    @Override
    public String getStatus() {
        return AntivirusApp.getInstance().getString(R.string.antivirus_scan_result_problem);
    }
}
