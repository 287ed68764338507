/*
 * View contract for a scan results screen: its presenter sets the title, the initial results
 * grouped in an int-keyed SparseArrayCompat, single VirusModel updates and the scan progress as a
 * float.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.support.v4.util.SparseArrayCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.ArrayList;

public interface ScanResultView extends BaseView {
    void setTitle(String s);

    /**
     * 初始化结果集
     */
    void setResults(SparseArrayCompat<ArrayList<VirusModel>> groups);

    /**
     * 刷新数据项
     */
    void showVirus(VirusModel model);

    /**
     * 设置扫描进度
     */
    void setProgress(float progress);
}
