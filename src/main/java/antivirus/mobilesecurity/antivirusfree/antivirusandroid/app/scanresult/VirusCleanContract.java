/*
 * Presenter contract for cleaning detected items, either a whole list or one VirusModel, reporting
 * to a VirusCleanListener attached through BasePresenter.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BasePresenter;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.List;

interface VirusCleanContract extends BasePresenter<VirusCleanListener> {
    void cleanVirusList(List<VirusModel> models);

    void cleanVirus(VirusModel model);

}
