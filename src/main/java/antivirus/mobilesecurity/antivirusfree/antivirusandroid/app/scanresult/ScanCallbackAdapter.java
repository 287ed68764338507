/*
 * Passes scan callbacks on to the presenter. Each finding goes straight to the attached view, and
 * progress reports become presenter progress animations. The final results reach the view only
 * after the progress animation to 100 ends. The started, other-count and batch callbacks do
 * nothing.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.util.SparseArrayCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core.ScanReporter;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.ArrayList;
import java.util.List;

class ScanCallbackAdapter implements ScanReporter {
    final VirusScanPresenter presenter;

    ScanCallbackAdapter(VirusScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onResultsReady(final SparseArrayCompat<ArrayList<VirusModel>> results) {
        presenter.animateProgress(100, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (presenter.view != null) {
                    presenter.view.setResults(results);
                }
            }
        });
    }

    @Override
    public void onOtherCount(int other) {

    }

    @Override
    public void onVirusAdded(VirusModel virusModel) {
        if (presenter.view != null) {
            presenter.view.showVirus(virusModel);
        }
    }

    /**
     * Integer arithmetic maps 0 to 30, 50 to 50*68/100+30 = 64, and 100 to 98. A mapped value that
     * is not above the live progress is ignored by animateProgress.
     */
    @Override
    public void onProgress(int progress) {
        // map scan progress into the 30..98 range of the progress display
        presenter.animateProgress(progress * 68 / 100 + 30, null);
    }

    @Override
    public void onBatchAdded(List<VirusModel> otherResults) {

    }
}
