/*
 * Runnable that ends the result page after its enter animation. It only acts if the fragment is
 * still referenced and not detached and its activity is neither finishing nor destroyed. It then
 * paints the result_page view with the theme's header colour, passes the activity to ResultPage.a,
 * and removes the fragment.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;

import com.duapps.resultcard.ui.ResultPage;

import java.lang.ref.WeakReference;

class ResultPageFinisher implements Runnable {
    /**
     * Weak, so a posted but not yet run finisher does not keep a dismissed fragment alive; once it
     * is cleared, run() returns without doing anything.
     */
    private WeakReference<ResultPageFragment> fragmentRef;

    public ResultPageFinisher(ResultPageFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void run() {
        ResultPageFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.isDetached()) {
            return;

        }
        Activity activity = fragment.getActivity();
        // isDestroyed() exists only from API 17, so older devices rely on the isFinishing() check
        // alone.
        if (activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return;
        }
        TypedArray typedArray = fragment.getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.ds_headerBg});
        // Falls back to colorPrimary when the theme does not define ds_headerBg.
        int color = typedArray.getColor(0, ContextCompat.getColor(fragment.getActivity(), R.color.colorPrimary));
        typedArray.recycle();
        fragment.getActivity().findViewById(R.id.result_page).setBackgroundColor(color);
        ResultPage.a(fragment.getActivity());
        // commitAllowingStateLoss lets the removal go through even if the activity saved its state
        // before this posted runnable ran.
        fragment.getActivity().getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
