/*
 * Shows the details of one flagged installed app or APK file. onViewCreated reads a
 * ScanResultEntry and a caller type (fromType) from the arguments, fills the header and starts a
 * loader. The loader builds three lists: threat descriptions, risk categories and sensitive
 * permissions. showResult copies these into the fragment's item lists and notifies the adapter,
 * which was built with this fragment. Depending on fromType and the entry type, the bottom button
 * and menu uninstall, delete, ignore or un-ignore the entry. An uninstall can be detected both by
 * the package-removed callback and by onResume, and finishWithResult lets only the first of these
 * end the activity.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.ConfirmDialog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.DXLoadingInside;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.PackageChangeListener;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.PackageChangeReceiver;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.PinnedHeaderListView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.AppInfoUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ApkInfo;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.ContextLoader;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.PermissionManagerActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.blacklist.BlackResult;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.BlackListDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanUtils;

import com.baidu.security.scansdk.cloudscan.CloudScanEngine;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.ThreatDes;
import com.dianxinos.library.crypto.MD5Utils;
import com.dianxinos.library.env.LibraryEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 显示检测到的病毒/风险的详细信息的界面。
 */
public class VirusDetailFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List[]>, OnClickListener,
        PackageChangeListener {

    /**
     * Loader id used by initLoader and destroyLoader. onCreateLoader returns null for any other
     * id.
     */
    private static final int LOADER_ID = -889323519;
    /**
     * Maps each Risk to its display string. The loader looks up every risk of the entry here and
     * passes the result to getString, so each Risk an entry can carry needs a mapping.
     */
    public final static HashMap<Risk, Integer> riskStringIds = new HashMap<Risk, Integer>();
    static {
        riskStringIds.put(Risk.PRIVACY, R.string.privacy_theft);
        riskStringIds.put(Risk.PAYMENT, R.string.malicious_payments);
        riskStringIds.put(Risk.REMOTE, R.string.remote_control);
        riskStringIds.put(Risk.SPREAD, R.string.malware_spreading);
        riskStringIds.put(Risk.EXPENSE, R.string.usage_expense);
        riskStringIds.put(Risk.SYSTEM, R.string.system_damage);
        riskStringIds.put(Risk.FRAUD, R.string.deception_fraud);
        riskStringIds.put(Risk.ROGUE, R.string.rogue_behavior);
    }
    /**
     * The scan result being shown, taken from the arguments. When it is null the header stays
     * empty and the loader yields null.
     */
    ScanResultEntry item;

    /**
     * Index of the entry in the caller's list. It is returned as the "delete_position" extra so
     * the caller can drop that row.
     */
    int position;

    /**
     * Read from the arguments, defaulting to 1. A value of 2 selects the restore label and the
     * un-ignore action. A value of 1 or 3 selects uninstall and ignore. Any other value leaves the
     * button label and the menu at their defaults.
     */
    private int fromType;

    /**
     * Shown while the loader runs. showResult swaps it for loadedContentView.
     */
    private DXLoadingInside loadingView;
    private View loadedContentView;
    private DetailAdapter adapter;

    /**
     * 从病毒库中获取到的详细病毒信息
     */
    List<DetailItem> threatItems = new ArrayList<DetailItem>();

    /**
     * 检测到的风险信息
     */
    List<DetailItem> riskItems = new ArrayList<DetailItem>();

    /**
     * Sensitive permissions the app requests, built with type 3.
     */
    List<DetailItem> permissionItems = new ArrayList<DetailItem>();

    /**
     * Looked up only for installed-app entries (type 1). The ignore dialog uses its label and
     * falls back to the package name when it is null.
     */
    private InstalledApp appRecord;

    /**
     * Set when the package is blacklisted. onClick then reports each press of the action button.
     */
    private boolean inVirusDatabase = false;

    private TextView actionButton;

    /**
     * Cleared at the start of every load. It receives each virus name, mapped to itself, only in
     * the blacklist fill-in branch of loadLists.
     */
    Map<String, String> nameMap = new HashMap<String, String>();

    /**
     * Set when an uninstall is launched, so that onResume can check whether the package has gone.
     */
    private String pendingPackageName;
    /**
     * Guards finishWithResult so that the result is set and the activity finished at most once.
     */
    private boolean finishing = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_virus_detail, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must be non-null because they are dereferenced right away. The activity
        // supplies them from its "argument" intent extra.
        final Bundle arguments = getArguments();
        item = (ScanResultEntry) arguments
                .getSerializable("extra_virus_detail_item");
        position = arguments.getInt("extra_virus_detail_item_position");
        fromType = arguments.getInt("extra_virus_detail_from_type", 1);
        loadingView = view.findViewById(R.id.loading);
        loadedContentView = view.findViewById(R.id.loaded_content_view);
        final ImageView appIcon = loadedContentView
                .findViewById(R.id.virus_detail_app_icon);
        final TextView securityLevel = loadedContentView
                .findViewById(R.id.virus_detail_app_security_level);
        final TextView appName = loadedContentView
                .findViewById(R.id.virus_detail_app_name);
        actionButton = view
                .findViewById(R.id.virus_detail_bottom_action_btn);
        final PinnedHeaderListView listView = loadedContentView
                .findViewById(android.R.id.list);

        listView.setVerticalFadingEdgeEnabled(true);
        listView.setFadingEdgeLength((int) getResources().getDimension(
                R.dimen.appmanager_list_fading_edge));
        // setOverScrollMode only exists after Froyo, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        adapter = new DetailAdapter(this, getActivity(), listView);
        listView.setAdapter(adapter);
        // Loading stays visible until showResult runs.
        loadingView.setVisibility(View.VISIBLE);
        loadedContentView.setVisibility(View.GONE);
        // Receives package add, remove and change callbacks. It is unregistered in onDestroyView.
        PackageChangeReceiver.register(this);

        // Type 1 entries are installed apps, found by package name. Every other type is a file,
        // found by path.
        if (item != null) {
            if (2 == fromType) {
                actionButton.setText(R.string.antivirus_restore);
            } else if (1 == fromType || 3 == fromType) {
                actionButton.setText(R.string.common_uninstall);
            }

            securityLevel.setText(ScanUtils.getRiskGradeLabel(getActivity(),
                    item.getRiskGrade()));
            securityLevel.setTextColor(getRiskColor());

            actionButton.setOnClickListener(this);

            // The icon and label come from AppInfoManager. If the package is not known there, the
            // header is left blank.
            if (item.getType() == 1) {
                appRecord = AppInfoManager.getInstance().getAppInfo(
                        item.getPackageName());
                if (appRecord != null) {
                    appIcon.setImageDrawable(appRecord.getIcon());
                    appName.setText(appRecord.getLabel());
                }
            } else {
                // Falls back to a generic APK icon when the file cannot be parsed.
                final ApkInfo info = AppInfoUtils.getAppInfo(
                        LibraryEnv.getContext(), item.getPath());
                if (info != null) {
                    appIcon.setImageDrawable(info.icon);
                } else {
                    appIcon.setImageResource(R.drawable.virus_page_result_icon_apk);
                }
                appName.setText(ScanUtils.getAppLabel(getActivity(),
                        item.getPath()));
                // For file entries this replaces any label set from fromType, so the button reads
                // "delete" whatever the caller type.
                actionButton.setText(R.string.common_delete);
            }
        }
        // Loading goes through the activity's LoaderManager. Results arrive in onLoadFinished on
        // this fragment.
        getActivity().getLoaderManager().initLoader(LOADER_ID, null, this);
        // Uses the raw package name here, while loadLists queries the blacklist by its MD5 hash.
        if (null != item
                && BlackListDatabase.getInstance().isBlacklisted(
                item.getPackageName())) {
            inVirusDatabase = true;
            ScanUtils.reportBlacklistDetail(getActivity()
                    .getApplicationContext(), item.getPackageName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from uninstalling package, finish activity.
        if (!TextUtils.isEmpty(pendingPackageName)
                && !AppInfoUtils.isInstalled(getActivity(), pendingPackageName)) {
            finishWithResult(pendingPackageName);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ties the receiver and the loader to the view's lifetime, matching their setup in
        // onViewCreated.
        PackageChangeReceiver.unregister(this);
        getActivity().getLoaderManager().destroyLoader(LOADER_ID);
    }

    /**
     * Only MALICIOUS uses the malicious colour. Every other grade gets the risk colour.
     */
    final int getRiskColor() {
        return item.getRiskGrade() == RiskGrade.MALICIOUS ? ContextCompat
                .getColor(getActivity(), R.color.antivirus_suggestion_malicious)
                : ContextCompat.getColor(getActivity(),
                        R.color.antivirus_suggestion_risk);
    }

    /**
     * Because && binds tighter than ||, the result is true for zh with a country containing "cn",
     * or for any en locale. For example, zh_CN and en_GB give true, while zh_TW gives false.
     */
    final boolean isChineseLocale() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry().toLowerCase();
        if ("zh".equals(language) && country.contains("cn")
                || "en".equals(language)) {
            return true;
        }
        return false;
    }

    /**
     * Linear search by equals. It throws if srcKeys is null, and the loader's catch block absorbs
     * that.
     */
    private boolean containsString(String key, String[] srcKeys) {
        boolean contains = false;
        for (String str : srcKeys) {
            if (key.equals(str)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    @Override
    public Loader<List[]> onCreateLoader(int id, Bundle args) {
        // loadInBackground only delegates to loadLists, which reads and writes the fragment's
        // fields (item, nameMap) directly.
        return LOADER_ID == id ? new ContextLoader<List[]>(getActivity()) {
            @Override
            public List[] loadInBackground() {
                return loadLists();
            }

            // Returns the lists in the order threats, risks, permissions, or null when there is no
            // item.
            public List[] loadLists() {
                List[] lists = null;
                nameMap.clear();
                // A new cloud engine is created on every load and is used only for getThreatInfo.
                final CloudScanEngine engine = new CloudScanEngine(
                        getActivity(), null);
                if (item != null) {
                    List list = new ArrayList();
                    // Permissions are gathered only for installed apps, because a file entry has
                    // no package to query.
                    if (item.getType() == 1) {
                        PackageManager pm = getActivity().getPackageManager();
                        String[] permissions;
                        PackageInfo packageInfo;
                        // Any exception, such as an uninstalled package or a null
                        // requestedPermissions, is swallowed. The permission list then keeps
                        // whatever was added before the failure.
                        try {
                            packageInfo = pm.getPackageInfo(
                                    item.getPackageName(),
                                    PackageManager.GET_PERMISSIONS);
                            permissions = packageInfo.requestedPermissions;
                            // The same index i is used for all four tables, which keeps name,
                            // label, description and key aligned. Only the first 10 entries are
                            // checked.
                            for (int i = 0; i < 10; i++) {
                                String permissionName = PermissionManagerActivity
                                        .pick(PermissionManagerActivity.PERMISSION_NAMES,
                                                i);
                                if (containsString(permissionName, permissions)) {
                                    DetailItem detailItem = new DetailItem();
                                    detailItem.name = getString(PermissionManagerActivity
                                            .pick(PermissionManagerActivity.LABEL_IDS,
                                                    i));
                                    detailItem.description = getString(PermissionManagerActivity
                                            .pick(PermissionManagerActivity.DESCRIPTION_IDS,
                                                    i));
                                    detailItem.permission = PermissionManagerActivity
                                            .pick(PermissionManagerActivity.PERMISSION_KEYS,
                                                    i);
                                    // Type 3 marks a permission row, as opposed to 1 for a threat
                                    // and 2 for a risk.
                                    detailItem.type = 3;
                                    list.add(detailItem);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    BlackResult blackResult = null;
                    String packageName = item.getPackageName();
                    boolean hasBlacklistEntry = false;
                    // The blacklist is keyed by the MD5 hash of the package name. A null name
                    // skips the lookup and leaves hasBlacklistEntry false.
                    if (packageName != null) {
                        packageName = MD5Utils.getHash(packageName);
                        hasBlacklistEntry = BlackListDatabase.getInstance()
                                .hasEntry(packageName);
                        if (hasBlacklistEntry) {
                            blackResult = BlackListDatabase.getInstance()
                                    .getRecord(packageName, true);
                        }
                    }
                    List<Risk> risks = item.getRisks();
                    List risksList = new ArrayList();
                    // A blacklist record replaces the entry's own risks. Otherwise each risk of
                    // the ScanResultEntry becomes a row, with an empty name and type 2.
                    if (hasBlacklistEntry) {
                        List<String> riskNames = ScanUtils.allRiskNames();
                        List<String> names = blackResult.getRiskNames();
                        for (String name : names) {
                            DetailItem detailItem = new DetailItem();
                            detailItem.name = "";
                            detailItem.type = 2;
                            // Only names found in allRiskNames go through Risk.valueOf. Unknown
                            // names take their text from the blacklist record instead.
                            if (riskNames.contains(name)) {
                                detailItem.description = getString(riskStringIds
                                        .get(Risk.valueOf(name)));
                            } else {
                                detailItem.description = blackResult
                                        .getRiskDesc(name);
                            }
                            risksList.add(detailItem);
                        }
                    } else {
                        for (Risk risk : risks) {
                            DetailItem detailItem = new DetailItem();
                            detailItem.name = "";
                            detailItem.description = getString(riskStringIds
                                    .get(risk));
                            detailItem.type = 2;
                            risksList.add(detailItem);
                        }
                    }
                    List<String> virusNames = item.getVirusNames();
                    List<ThreatDes> threats = new ArrayList<ThreatDes>();
                    // Descriptions come from the cloud engine. A null result leaves threats empty
                    // rather than null.
                    if (virusNames != null) {
                        List<ThreatDes> results = engine.getThreatInfo(
                                virusNames, true);
                        if (results != null) {
                            threats.addAll(results);
                        }
                    }
                    int virusNameSize = virusNames == null ? 0 : virusNames
                            .size();
                    int threatSize = threats.size();
                    // When blacklisted names outnumber the descriptions found, the missing ones
                    // are filled from the blacklist record at their own index. For example, names
                    // [A,B,C] with results [B]: A is inserted at 0 giving [A,B], B is found, and C
                    // is inserted at 2 giving [A,B,C].
                    if (hasBlacklistEntry && virusNameSize > threatSize) {
                        for (int i = 0; i < virusNameSize; i++) {
                            boolean inThreatDes = false;
                            String virusName = virusNames.get(i);
                            nameMap.put(virusName, virusName);
                            for (ThreatDes des : threats) {
                                if (virusName.equals(des.name)) {
                                    inThreatDes = true;
                                    break;
                                }
                            }
                            if (!inThreatDes) {
                                ThreatDes des = new ThreatDes();
                                des.name = virusName;
                                des.description = blackResult
                                        .getVirusDesc(virusName);
                                threats.add(i, des);
                            }
                        }
                    }
                    // showResult reads these lists by position, so the order must stay threats,
                    // risks, permissions.
                    lists = new List[]{threats, risksList, list};
                }
                return lists;
            }
        }
                : null;
    }

    @Override
    public void onLoadFinished(Loader<List[]> loader, List[] data) {
        showResult(loader, data);
    }

    public void showResult(Loader<List[]> loader, List[] data) {

        // Null data, which happens when there is no item, just hides the spinner and shows the
        // empty content.
        if (data != null) {
            List threats = data[0];
            List risks = data[1];
            List permissions = data[2];
            permissionItems.clear();
            permissionItems.addAll(permissions);
            riskItems.clear();
            riskItems.addAll(risks);
            // Threat rows are rebuilt with type 1 from ThreatDes. Entries with an empty name are
            // dropped.
            threatItems.clear();
            loadingView.setVisibility(View.GONE);
            loadedContentView.setVisibility(View.VISIBLE);
            if (threats != null) {
                for (ThreatDes des : (List<ThreatDes>) threats) {
                    DetailItem detailItem = new DetailItem();
                    detailItem.name = des.name;
                    detailItem.description = des.description;
                    detailItem.type = 1;
                    if (!TextUtils.isEmpty(detailItem.name)) {
                        threatItems.add(detailItem);
                    }
                }
            } else {
                // When there are no threat descriptions, the raw virus names are listed without
                // descriptions.
                List<String> virusNames = item.getVirusNames();
                for (String name : virusNames) {
                    DetailItem detailItem = new DetailItem();
                    detailItem.name = name;
                    detailItem.type = 1;
                    if (!TextUtils.isEmpty(detailItem.name)) {
                        threatItems.add(detailItem);
                    }
                }
            }
            // The adapter redraws from the refreshed item lists.
            adapter.notifyDataSetChanged();
        } else {
            loadingView.setVisibility(View.GONE);
            loadedContentView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLoaderReset(Loader<List[]> loader) {
    }

    @Override
    public void onClick(View v) {
        // The press is reported before acting, and only for blacklisted packages.
        if (v == actionButton) {
            if (inVirusDatabase) {
                ScanUtils.reportUninstallButton("detail_", getActivity(),
                        item.getPackageName());
            }

            // For an installed app, fromType 2 un-ignores the app immediately, while 1 or 3 starts
            // the uninstall. Type 2 entries ask before deleting the file.
            if (1 == item.getType()) {
                if (2 == fromType) {
                    ignoreVirus(false);
                } else if (1 == fromType || 3 == fromType) {
                    uninstallPackage(item);
                }
            } else if (2 == item.getType()) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setTitle(R.string.common_delete);
                dialog.setMessage(getString(
                        R.string.antivirus_delete_file_dialog_message,
                        ScanUtils.getAppLabel(getActivity(), item.getPath())));
                dialog.setConfirmButton(R.string.common_delete,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The scan result is removed only when the file existed and was
                                // actually deleted.
                                String path = item.getPath();
                                File file = new File(path);
                                if (file.exists() && file.delete()) {
                                    ScanResultDatabase.getInstance(
                                            getActivity())
                                            .removeScanResultByPath(path);
                                }
                            }
                        }, 1);
                dialog.setCancelButton(R.string.common_cancel,
                        null);
                // Runs after either button. The screen closes only if the file is gone, and no
                // result is set on this path.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // 文件已被删除时关闭界面
                        if (!new File(item.getPath()).exists()) {
                            getActivity().finish();
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only for LOW_RISK or HIGH_RISK entries. fromType 2 gets the uninstall
        // menu, and 1 or 3 gets the ignore menu.
        RiskGrade level = item.getRiskGrade();
        if (level == RiskGrade.LOW_RISK || level == RiskGrade.HIGH_RISK) {
            if (2 == fromType) {
                inflater.inflate(R.menu.menu_virus_detail_uninstall, menu);
            } else if (1 == fromType || 3 == fromType) {
                inflater.inflate(R.menu.menu_virus_detail_ignore, menu);
            } else {
                super.onCreateOptionsMenu(menu, inflater);
            }
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked: the action depends only on fromType, with the same mapping
        // as the menus inflated above.
        if (2 == fromType) {
            uninstallPackage(this.item);
        } else if (1 == fromType || 3 == fromType) {
            ignoreVirus(true);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * An empty or null package name does nothing. Otherwise the name is recorded for onResume and
     * the system uninstall is started.
     */
    private void uninstallPackage(ScanResultEntry entry) {
        final String packageName = entry.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            pendingPackageName = packageName;
            AppInfoUtils.startUninstall(getActivity(), packageName, true);
        }
    }

    /**
     * Prevents a second ignore dialog while one is open. It is cleared when the dialog is
     * dismissed.
     */
    private boolean ignoreDialogShown = false;

    /**
     * With showDialog true, the user confirms first, and the app is then saved as trusted with its
     * grade. With false, the app is removed from the trusted list at once. In both cases nothing
     * happens unless AppInfoManager still knows the package.
     */
    private void ignoreVirus(boolean showDialog) {
        if (!ignoreDialogShown) {
            if (showDialog) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());
                dialog.setTitle(R.string.common_ignore);
                dialog.setMessage(getString(R.string.ignore_dialog_message,
                        appRecord != null ? appRecord.getLabel() : item
                                .getPackageName()));

                dialog.setConfirmButton(R.string.common_ignore,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String packageName = item
                                        .getPackageName();
                                InstalledApp appRecord = AppInfoManager
                                        .getInstance().getAppInfo(
                                                packageName);
                                if (appRecord != null) {
                                    ScanResultDatabase
                                            .getInstance(getActivity())
                                            .saveTrustedApp(
                                                    appRecord.getLabel(),
                                                    packageName,
                                                    item.getRiskGrade());
                                    Intent intent = new Intent();
                                    intent.putExtra("delete_position", position);
                                    // Result code 2 together with the row position tells the
                                    // caller the entry was ignored.
                                    getActivity().setResult(2, intent);
                                    getActivity().finish();
                                }
                            }
                        }, 1);
                dialog.setCancelButton(R.string.common_cancel,
                        null);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ignoreDialogShown = false;
                    }
                });
                dialog.show();
                // Set after show(). The dismiss listener clears it for both confirm and cancel.
                ignoreDialogShown = true;
            } else {
                // The record is looked up again so that an app that has since been removed does
                // not finish the screen.
                InstalledApp appRecord = AppInfoManager.getInstance()
                        .getAppInfo(item.getPackageName());
                if (appRecord != null) {
                    ScanResultDatabase.getInstance(getActivity())
                            .removeTrustedApp(item.getPackageName());
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onPackageAdded(Context context, String packageName, int uid) {
    }

    /**
     * Reacts only to removal of the package being shown. It clears both its scan result and its
     * trusted entry before finishing.
     */
    @Override
    public void onPackageRemoved(Context context, String packageName, int uid) {
        if (item != null && packageName != null
                && packageName.equals(item.getPackageName())) {
            ScanResultDatabase.getInstance(getActivity()).removeScanResultByPackage(packageName);
            ScanResultDatabase.getInstance(getActivity()).removeTrustedApp(packageName);
            finishWithResult(packageName);
        }
    }

    /**
     * Both onPackageRemoved and onResume can detect the same uninstall. The flag and the
     * synchronized method let only the first call set the result and finish.
     */
    private synchronized void finishWithResult(String packageName) {
        if (!finishing) {
            finishing = true;
            ScanResultDatabase.getInstance(AntivirusApp.getInstance()).removeTrustedApp(packageName);
            // The activity's own launch intent is reused as the result, with the row position
            // added.
            Intent intent = getActivity().getIntent();
            intent.putExtra("delete_position", position);
            getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onPackageChanged(Context context, String packageName, int uid) {
    }
}
