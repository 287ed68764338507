/*
 * Shows the findings of a scan as a list and lets the user clean them, whitelist them, or open
 * their details. onCreate rebuilds the findings from indexed fragment arguments into a sparse
 * array keyed by group and gives it to the adapter. onViewCreated picks the header colour and text
 * by whether group 1 has entries, and onStart plays a one-time entrance animation. Findings are
 * removed in four ways: the bulk clean button, the single-item dialog, the ignore link, and a
 * delete reported back by the detail activity. Each removes adapter rows, calls
 * itemDecoration.a(), and, once the list is empty, hands over to ResultPageFragment.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.DialogBuilder;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.ActionDialog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.MainActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.view.SpringTransitionView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AppLog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ActionBarUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.DimensionUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.AppInfoUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.AppModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;
import com.e.a.d_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is the scan result.
 */
public class ScanResultFragment extends BaseFragment implements View.OnClickListener, VirusCleanListener, ItemClickListener {

    /**
     * Header view. Its background colour is the header colour, and that colour is read back for
     * the animation target and the hand-off.
     */
    SpringTransitionView springTransitionView;
    RecyclerView recyclerView;
    TextView topTextView;
    /**
     * Kept across onCreate calls, because it is only built when null.
     */
    ScanResultAdapter adapter;
    /**
     * Attached to this fragment in onCreate and detached in onDestroyView. Clean requests go
     * through it, and completion arrives in onCleanDone.
     */
    VirusCleanContract presenter;
    d_2 itemDecoration;

    /**
     * Starts true and is cleared after the entrance animation first runs, so returning to onStart
     * does not replay it.
     */
    private boolean animationPending = true;
    private ViewGroup topContentView;
    /**
     * Findings grouped by an int key. Group 1 drives the header choice and the virus count, and
     * group 2 supplies the risk count.
     */
    private SparseArrayCompat<ArrayList<VirusModel>> virusResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new VirusCleanPresenter();
        presenter.setView(this);

        final Bundle argument = getArguments();
        // The arguments hold a count under "size" plus pairs "key"+i and "value"+i. For example,
        // size 2 reads key0/value0 and key1/value1. A missing "size" gives 0 and an empty array.
        final int count = argument.getInt("size", 0);
        int key;
        ArrayList<VirusModel> value;
        virusResults = new SparseArrayCompat<>(count);
        for (int i = 0; i < count; i++) {
            value = argument.getParcelableArrayList("value"+i);
            key = argument.getInt("key"+i);
            // A repeated key overwrites the earlier list.
            virusResults.put(key, value);
        }
        // Logged after the array is filled so the counts in the event are real.
        reportEvent("virus_result_page");
        if (adapter == null) {
            adapter = new ScanResultAdapter(virusResults);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup resultListContainer = view.findViewById(R.id.resultListContainer);
        topContentView = view.findViewById(R.id.top_content_scan_result);
        topTextView = view.findViewById(R.id.scan_result_top_tv);
        recyclerView = view.findViewById(R.id.recyclerView);
        springTransitionView = view.findViewById(R.id.springTransitionView);
        TextView cleanButton = view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(this);
        cleanButton.setText(R.string.antivirus_scan_clean);

        recyclerView.setAdapter(adapter);
        // The list fills the space given by the layout, so its size does not change with content.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultListContainer.setVisibility(View.VISIBLE);

        // Built over the same adapter, so it must be refreshed through a() after every row removal
        // below.
        itemDecoration = new d_2(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        ItemClickHelper.attach(recyclerView, this);

        // If group 1 has any entry, the header uses the first colour and the virus text; a missing
        // or empty group uses the second colour and the risk text.
        ArrayList<VirusModel> highRiskApp = virusResults.get(1);
        if (highRiskApp != null && !highRiskApp.isEmpty()) {
            // has high risk, set background red
            springTransitionView.setBackgroundColor(Color.parseColor("#ED5564")); //#ED5564
            topTextView.setText (Html.fromHtml(getString(R.string.antivirus_scan_result_virus)));
        } else {
            springTransitionView.setBackgroundColor(Color.parseColor("#FF9A39")); //#FF9A39
            topTextView.setText (Html.fromHtml(getString(R.string.antivirus_scan_result_risk)));
        }

        final Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity ca = (AppCompatActivity) activity;
            // The action bar background is fully transparent (alpha 0), so the header colour shows
            // behind it. This applies only when the host is an AppCompatActivity.
            ActionBarUtils.from(ca.getSupportActionBar()).setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
        AppLog.log("ScanResultFragment", "onViewCreated");
    }

    @Override
    public void onClick(View v) {
        // Collects only the checked rows and sends them to the presenter. Rows are not removed
        // here; onCleanDone removes them when cleaning finishes.
        List<VirusModel> removeList = new ArrayList<>();
        final int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            VirusModel virus = adapter.getItem(i);
            if (virus.isSelected())
                removeList.add(virus);
        }
        presenter.cleanVirusList(removeList);
        reportEvent("virus_result_btn_clc");
        // Recomputes the protection status right after the clean request.
        ProtectionStatus.refreshStatus(v.getContext());
    }

    @Override
    public void onItemClick(View v, int position) {
        VirusModel virusModel = adapter.getItem(position);
        // Types 4, 5 and 7 get an in-place dialog, and type 6 is treated as an AppModel with its
        // own detail screen. Any other type ignores the tap.
        switch (virusModel.getType()) {
            case 4:
            case 5:
            case 7:
                showVirusDialog(virusModel, position);
                break;
            case 6:
                AppModel item = (AppModel) virusModel;
                Bundle virusDetailBundle = new Bundle();
                virusDetailBundle.putSerializable("extra_virus_detail_item", item.getScanResult());
                // The source type 1 and the row position travel with the scan result, so the
                // detail screen can report back which row to delete.
                virusDetailBundle.putInt("extra_virus_detail_from_type", 1);
                virusDetailBundle.putInt("extra_virus_detail_item_position", position);

                Intent intent = new Intent(v.getContext(), VirusDetailActivity.class);
                intent.putExtra("argument", virusDetailBundle);
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts either RESULT_FIRST_USER or result code 2 for request 0. A missing or negative
        // "delete_position" leaves the list unchanged.
        if (requestCode == 0 && (resultCode == Activity.RESULT_FIRST_USER || resultCode == 2)) {
            final int deletePosition = data.getIntExtra("delete_position", -1);
            if (deletePosition >= 0) {
                // Falls back to an empty list so a missing group 1 does not throw. Removing from
                // that fallback has no effect.
                ArrayList<VirusModel> virus = virusResults.get(1, new ArrayList<VirusModel>());
                // Looks up the row before adapter.removeItem runs, because afterwards the position
                // would point at a different item.
                virus.remove(adapter.getItem(deletePosition));
                // Refreshes the header for the remaining group-1 entries, for example back to the
                // risk style once the last virus is gone. On Lollipop and above the status bar
                // colour follows, since setStatusBarColor needs API 21.
                if (!virus.isEmpty()) {
                    springTransitionView.setBackgroundColor(Color.parseColor("#ED5564")); //#ED5564
                    topTextView.setText (Html.fromHtml(getString(R.string.antivirus_scan_result_virus)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().getWindow().setStatusBarColor(Color.parseColor("#ED5564"));
                    }
                } else {
                    springTransitionView.setBackgroundColor(Color.parseColor("#FF9A39")); //#FF9A39
                    topTextView.setText (Html.fromHtml(getString(R.string.antivirus_scan_result_risk)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().getWindow().setStatusBarColor(Color.parseColor("#FF9A39"));
                    }
                }
                    // Removes the returned position from the adapter, then refreshes the
                    // decoration. An emptied list leaves the screen.
                    adapter.removeItem(deletePosition, true);
                    itemDecoration.a();
                    if (adapter.getItemCount() == 0) {
                        showHomeScanFragment();
                    }
                }
            }
        }


    /**
     * Builds a dialog from buildDetailView with a padding of 28 dp on three sides and 16 dp on the
     * fourth. OK cleans this one item, Cancel only logs, and the underlined ignore link whitelists
     * it. The position captured here is the one removed on OK or ignore.
     */
    public void showVirusDialog(final VirusModel model, final int position) {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setCustomView(buildDetailView(model), DimensionUtils.dpToPx(getActivity(), 28), DimensionUtils.dpToPx(getActivity(), 28), DimensionUtils.dpToPx(getActivity(), 28), DimensionUtils.dpToPx(getActivity(), 16)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear this one.
                presenter.cleanVirus(model);
                dialog.dismiss();
                // Report clean result and refresh home page.
                ProtectionStatus.refreshStatus(AntivirusApp.getInstance());
                StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("da_rp_ey","da_r_p_dia_e_clk", 1);

                // Removes the row right away rather than waiting for onCleanDone.
                adapter.removeItem(position, true);
                itemDecoration.a();
                if (adapter.getItemCount() == 0) {
                    showHomeScanFragment();
                }
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("da_rp_ey","da_r_p_dia_cancel", 1);
                dialog.dismiss();
            }
        }).setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (dialog instanceof ActionDialog) {
                    ActionDialog ad = (ActionDialog) dialog;
                    // The ignore link exists only once the dialog is shown, so its listener is
                    // wired in onShow and only when the dialog is an ActionDialog.
                    TextView view = ad.findViewById(R.id.antivirus_white_list_ignore);
                    view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String title = null;
                            // Each type stores its title as trusted under its own key (type 4
                            // "virus_clipboard", type 5 "virus_log", type 7 "real_time") and adds
                            // that key to the whitelist. Other types store nothing but are still
                            // removed below.
                            if (model.getType() == 4) {
                                title = model.getTitle();
                                ScanResultDatabase.getInstance(AntivirusApp.getInstance()).saveTrustedApp(title, "virus_clipboard", LocalScanEngineConstant.RiskGrade.HIGH_RISK);
                                ScanWhitelist.getInstance().addEntry("virus_clipboard");
                            } else if (model.getType() == 5) {
                                title = model.getTitle();
                                ScanResultDatabase.getInstance(AntivirusApp.getInstance()).saveTrustedApp(title, "virus_log", LocalScanEngineConstant.RiskGrade.HIGH_RISK);
                                ScanWhitelist.getInstance().addEntry("virus_log");
                            } else if (model.getType() == 7) {
                                StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("da_rp_ey", "da_r_p_dia_ignore", 1);
                                title = model.getTitle();
                                ScanResultDatabase.getInstance(AntivirusApp.getInstance()).saveTrustedApp(title, "real_time", LocalScanEngineConstant.RiskGrade.HIGH_RISK);
                                ScanWhitelist.getInstance().addEntry("real_time");
                            }
                            StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("virus_result", "virus_result_hr_add_white", 1);

                            dialog.dismiss();

                            adapter.removeItem(position, true);
                            itemDecoration.a();
                            if (adapter.getItemCount() == 0) {
                                showHomeScanFragment();
                            }
                        }
                    });
                }
                StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("da_rp_ey","da_r_p_dia_show", 1);

            }
        }).show();

        StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("virus_result","virus_result_hr_dia_show", 1);
    }

    @Override
    public void showHomeScanFragment() {
        // Skipped once the fragment is detached, because the activity's FragmentManager is needed.
        if (getActivity() != null) {
            ResultPageFragment resultPageFragment = new ResultPageFragment();

            // The current header height and colour become "srcHeight" and "srcColor". These are
            // the same keys the entrance animation reads, so the next screen can start from this
            // header.
            int height = topContentView.getHeight();
            int color = springTransitionView.getBackgroundColor();

            Bundle bundle = new Bundle();
            bundle.putInt("srcHeight", height);
            bundle.putInt("srcColor", color);

            resultPageFragment.setArguments(bundle);

            Activity activity = getActivity();
            // The new fragment is added before this one is removed, so the container is never
            // empty. commitAllowingStateLoss lets this run even after the activity has saved its
            // state.
            activity.getFragmentManager().beginTransaction().add(R.id.content, resultPageFragment, "app.homescan.ScanResultFragment").commitAllowingStateLoss();

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onScanClean();
            }

            getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }


    @Override
    public void onCleanDone() {
        // The cleaned (checked) rows go, last first so the positions still to visit stay put. An
        // app the user kept installed stays, checked.
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
            VirusModel model = adapter.getItem(i);
            if (model.isSelected() && !(model instanceof AppModel && AppInfoUtils.isInstalled(
                    AntivirusApp.getInstance(), ((AppModel) model).getScanResult().getPackageName()))) {
                adapter.removeItem(i, true);
            }
        }
        itemDecoration.a();
        if (adapter.getItemCount() == 0) {
            showHomeScanFragment();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    private View buildDetailView(VirusModel virusModel) {
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.antivirus_item_details, null);
        ImageView icon = contentView.findViewById(R.id.process_item_details_image);
        // Uses the secondary icon when the primary one is null.
        icon.setImageDrawable(virusModel.getIcon() != null ? virusModel.getIcon() : virusModel.getSecondaryIcon());
        TextView name = contentView.findViewById(R.id.process_item_details_name);
        name.setText(virusModel.getTitle());
        TextView detail = contentView.findViewById(R.id.antivirus_text_detail);
        detail.setText(virusModel.getDescription());

        // Type 7 replaces the model's title and description with fixed strings.
        if (virusModel.getType() == 7) {
            name.setText(R.string.dialog_realtime_title);
            detail.setText(R.string.dialog_realtime_content);
        }

        TextView ignoreText = contentView.findViewById(R.id.antivirus_white_list_ignore);
        ignoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        return contentView;
    }

    private void reportEvent(String name) {
        // Missing groups count as 0. A JSONException only prints its trace, and the event is then
        // not logged.
        final ArrayList<VirusModel> virus = virusResults.get(1);
        final ArrayList<VirusModel> risk = virusResults.get(2);
        try {
            final JSONObject eventParams = new JSONObject();
            eventParams.put("virus_count", virus == null ? 0 : virus.size());
            eventParams.put("risk_count", risk == null ? 0 : risk.size());
            StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent(name, eventParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only while the fragment is visible and only once, because animationPending is
        // cleared afterwards.
        if (animationPending && isVisible()) {
            AppLog.log("ScanResultFragment", "playAnni");
            playEntranceAnimation();
            animationPending = false;
        }
    }

    private void playEntranceAnimation() {
        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        // With a live observer, the header text is hidden and shrunk to zero scale, and the
        // animation waits for the first pre-draw, when view sizes are known. Otherwise the
        // animation is skipped and the top content simply takes the final header colour.
        if (vto.isAlive()) {
            topTextView.setAlpha(0);
            topTextView.setScaleX(0);
            topTextView.setScaleY(0);
            vto.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Unregisters first so the animation starts only on the first
                            // pre-draw.
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            int height = getArguments().getInt("srcHeight", 0);
                            // The arc rises from 0 past 220 and settles at 200. The rect grows
                            // from "srcHeight" (0 if absent) to the header's laid-out height.
                            PropertyValuesHolder arcHeight = PropertyValuesHolder.ofFloat("arcHeight", 0, 220, 200, 200);
                            PropertyValuesHolder rectHeight = PropertyValuesHolder.ofFloat("rectHeight", height, springTransitionView.getHeight());
                            ObjectAnimator moveArcUp = ObjectAnimator.ofPropertyValuesHolder(springTransitionView, arcHeight, rectHeight);
                            moveArcUp.setInterpolator(new AccelerateDecelerateInterpolator());
                            // Fades from the previous screen's colour, or colorPrimary when none
                            // was passed, to the colour chosen in onViewCreated. The colour was
                            // set before the animation starts, so reading it here gives the
                            // target.
                            int srcColor = getArguments().getInt("srcColor", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), srcColor, springTransitionView.getBackgroundColor());
                            colorAnimator.addUpdateListener(new HeaderColorUpdater(ScanResultFragment.this));

                            // The list is invisible and disabled until its fade-in, which starts
                            // 300 ms after the header motion.
                            recyclerView.setAlpha(0);
                            recyclerView.setEnabled(false);
                            Animator fadeInUp = AnimatorInflater.loadAnimator(getActivity(), R.animator.bottom_up_alpha);
                            fadeInUp.setTarget(recyclerView);
                            fadeInUp.setStartDelay(300);

                            AnimatorSet set = new AnimatorSet();
                            set.play(moveArcUp).with(colorAnimator).with(fadeInUp);
                            // Sets every child to 500 ms. The fade-in still keeps its own 300 ms
                            // start delay.
                            set.setDuration(500);
                            set.addListener(new EntranceAnimationListener(ScanResultFragment.this));
                            set.addListener(getAnimatorListener());
                            set.start();
                            // Rebinds the rows so they are laid out under the animation.
                            adapter.notifyDataSetChanged();
                            return true;

                        }
                    });
        } else {
            topContentView.setBackgroundColor(springTransitionView.getBackgroundColor());
        }
    }
}
