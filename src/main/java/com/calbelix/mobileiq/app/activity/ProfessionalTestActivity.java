/*
 * Runs four network tests (HTTP, trace route, ping, DNS) on a tabbed screen: each pager page lists
 * one test's results, the top field holds the target site, and a second field holds the DNS server
 * on the DNS page. Site lists and result lists arrive together through onEvent, and applySiteMaps
 * must run before the site fields or the pick-list dialogs can use them. testType selects the
 * current site map, the current fragment and what the start button sends to presenter.toggleTest;
 * the ProfessionalTestView callbacks onTestStart, onTestStop and onTestComplete lock and unlock
 * the inputs. When background testing is on in settings and a test is running, pressing back parks
 * the presenter in ViewRegistry, and initPresenter in the next instance takes it back.
 */
package com.calbelix.mobileiq.app.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.adapter.ProfessionalTestViewPaperAdapter;
import com.calbelix.mobileiq.app.contract2.BaseView;
import com.calbelix.mobileiq.app.contract2.ViewWithMap;
import com.calbelix.mobileiq.app.contract2.ViewRegistry;
import com.calbelix.mobileiq.app.fragment.ProfessionalTestFragment;
import com.calbelix.mobileiq.app.presenter.NetworkTestPresenter;
import com.calbelix.mobileiq.app.view.ProfessionalTestView;
import com.calbelix.mobileiq.constants.NetworkTestKeys;
import com.calbelix.mobileiq.resource.AnimationHelper;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.ui.DotsProgress;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts one ProfessionalTestFragment per test type in a ViewPager. Pages are in the order http,
 * trace, ping, dns, and the type codes 11, 10, 1 and 5 map to those pages, wherever they sit once
 * unsupported pages are removed.
 */
public class ProfessionalTestActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ProfessionalTestView, NetworkTestKeys {

    private static final String TAG = "ProfessionalTestActivity";

    private Button backButton;
    private TextView titleText;
    private Button destinationSitesButton;
    private EditText siteEdit;
    private Button testControlButton;

    private LinearLayout progressLayout;
    private DotsProgress statusBar;

    /**
     * Made visible in onTestStart and hidden in onTestStop, so the tabs and pages are covered
     * while a test runs.
     */
    private TextView tabCover;
    private TextView viewpagerCover;

    private ViewPager viewPager;
    private NavigationTabStrip tabStrip;
    private Button otherButton;

    /**
     * Row holding the DNS server input; only onPageScrolled sets its height.
     */
    private RelativeLayout secondArgsLayout;
    private EditText secondSiteEdit;
    private Button secondSitesButton;

    /**
     * Started on test start, reversed on stop and cancelled in onDestroy.
     */
    private ValueAnimator progressAnimator;

    /**
     * All four fragments exist even when their page is taken out of fragments, and they still
     * receive result lists from applyTestItems and resetFragmentItems.
     */
    private ProfessionalTestFragment httpFragment;
    private ProfessionalTestFragment traceFragment;
    private ProfessionalTestFragment pingFragment;
    private ProfessionalTestFragment dnsFragment;

    private ProfessionalTestViewPaperAdapter pagerAdapter;
    /**
     * Pager order after unsupported pages are removed; an index into this list is a pager
     * position.
     */
    private List<Fragment> fragments;

    /**
     * Either a new NetworkTestPresenter or one taken back from ViewRegistry.
     */
    private ViewWithMap presenter;
    private AlertDialog messageDialog = null;
    private AlertDialog ipDialog;
    private AlertDialog dnsDialog;

    /**
     * Each names array is the key set of the matching site map. A dialog shows these keys, and its
     * clicked index is used to look the address up in the same map.
     */
    private String[] httpSiteNames = null;
    private String[] traceSiteNames = null;
    private String[] pingSiteNames = null;
    private String[] dnsSiteNames = null;
    private String[] dnsServerNames = null;
    /**
     * Point at the names of the current test type; updateSiteSource sets them.
     */
    private String[] currentSiteNames = null;
    private String[] currentDnsServers = null;
    /**
     * The last dialog choice for each test type, so returning to a page restores that site rather
     * than the first entry.
     */
    private String selectedHttpSite = null;
    private String selectedTraceSite = null;
    private String selectedPingSite = null;
    private String selectedDnsSite = null;
    /**
     * Shared by the second input field and the DNS server dialog.
     */
    private String dnsServer = null;
    private String currentSite;

    /**
     * Refers to whichever per-type site map matches testType.
     */
    private Map<String, String> currentSites;
    private Map<String, String> dnsServers;
    private Map<String, String> httpSites;
    private Map<String, String> traceSites;
    private Map<String, String> pingSites;
    private Map<String, String> dnsSites;
    /**
     * Result lists keyed by test; built in applyTestItems, passed to the presenter on restore and
     * on every toggleTest, and reread by resetFragmentItems.
     */
    private Map<String, Object> testItems;

    /**
     * 31 dp in pixels; at density 2 this is 62 px.
     */
    private int pagePixelHeight;

    //default test is http test
    private int testType = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professional_test);
        // Fragments come first because initViews hands their adapter to the ViewPager, and the
        // presenter comes last because it is built with this view.
        initFragments();
        initViews();
        initPresenter();
        presenter.cancelTest();
    }

    private void initPresenter() {
        boolean systemBackground = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        BaseView view = ViewRegistry.getInstance().unregister("ProfessionalTestActivity");
        // A stored presenter is reused only when background testing is on and the stored object is
        // a NetworkTestPresenter. Otherwise a new one is made, and its second argument is true
        // exactly when background testing is off.
        if (systemBackground && view != null && view instanceof NetworkTestPresenter) {
            presenter = (ViewWithMap) view;
            presenter.attachView(this);
        } else {
            presenter = new NetworkTestPresenter(this, !systemBackground);
        }
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        httpFragment = new ProfessionalTestFragment();
        traceFragment = new ProfessionalTestFragment();
        pingFragment = new ProfessionalTestFragment();
        dnsFragment = new ProfessionalTestFragment();
        addFragments(fragments, httpFragment, traceFragment, pingFragment, dnsFragment);
        removeUnsupportedFragments();
        // The adapter receives the list after pruning, so removed pages never appear.
        pagerAdapter = new ProfessionalTestViewPaperAdapter(getSupportFragmentManager(), fragments);
        // Added to the application's activity list here and removed again in onDestroy.
        MobileIQApplication.getInstance().activities.add(this);
    }


    /**
     * The insertion order fixes the page order; a removed page shifts the later ones down.
     */
    protected void addFragments(List<Fragment> fragments, Fragment httpFragment, Fragment traceFragment, Fragment pingFragment, Fragment dnsFragment) {
        fragments.add(httpFragment);
        fragments.add(traceFragment);
        fragments.add(pingFragment);
        fragments.add(dnsFragment);
    }


    /**
     * remove unsupported tabs
     */
    private void removeUnsupportedFragments() {
        // A page stays only if its label is in this string array, and the HTTP page is never
        // removed. With titles {"HTTP", "PING"} the pages are http and ping, and dnsFragment has
        // index -1.
        String[] titles = getResources().getStringArray(R.array.professional_test_table_titles);
        if (!CommonUtils2.containsObject("TRACERT", titles)) {
            fragments.remove(traceFragment);
        }
        if (!CommonUtils2.containsObject("PING", titles)) {
            fragments.remove(pingFragment);
        }
        if (!CommonUtils2.containsObject("DNS", titles)) {
            fragments.remove(dnsFragment);
        }
    }

    private void initViews() {
        progressLayout = findViewById(R.id.test_progress_layout);
        destinationSitesButton = findViewById(R.id.btn_destination_sites);
        testControlButton = findViewById(R.id.btn_test_control);
        siteEdit = findViewById(R.id.et_destination_site);
        statusBar = findViewById(R.id.test_status_bar);

        viewPager = findViewById(R.id.viewpager);
        tabStrip = findViewById(R.id.viewpager_tab);

        backButton = findViewById(R.id.calbelix_btn_back);
        otherButton = findViewById(R.id.calbelix_btn_other);
        titleText = findViewById(R.id.calbelix_tv_title);

        tabCover = findViewById(R.id.tv_tab_cover);
        viewpagerCover = findViewById(R.id.tv_viewpager_cover);

        secondSitesButton = findViewById(R.id.btn_destination_sites_second);
        secondSiteEdit = findViewById(R.id.et_destination_site_second);
        secondArgsLayout = findViewById(R.id.second_args_layout);
        backButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
        destinationSitesButton.setOnClickListener(this);
        testControlButton.setOnClickListener(this);
        secondSitesButton.setOnClickListener(this);

        titleText.setText(R.string.professeional_test);
        otherButton.setBackgroundResource(R.drawable.professional_export);

        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);

        // The progress layout animates over 20 dp converted to pixels.
        progressAnimator = AnimationHelper.createProgressAnimator(progressLayout,
                (int) (20 * getResources().getDisplayMetrics().density));

        pagePixelHeight = (int) (31 * getResources().getDisplayMetrics().density);

        // Only a toast; the screen still opens without a network.
        if (!IManager.ManagerHolder.requireInstance().isNetworkAvailable()) {
            Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEvent(Bundle state) {
        // The two flags are handled independently. When both are set the config update runs first,
        // so the site arrays exist before the restore branch reads them.
        boolean onUpdate = state.getBoolean("key_on_update_config", false);
        if (onUpdate) {
            Serializable serializable = state.getSerializable("key_update_config_content");
            if (serializable != null) {
                // The map must carry every site-map and result key that applySiteMaps and
                // applyTestItems read.
                Map<String, Object> items = (Map<String, Object>) serializable;
                applySiteMaps(items);
                applyTestItems(items);
                presenter.restoreState(testItems);
            }
        }
        boolean restoreStatus = state.getBoolean("key_restore_status", false);
        if (restoreStatus) {
            testType = state.getInt("key_restore_status_test_type", 11);
            // The default argument is evaluated even when the key is present, so httpSiteNames
            // must already be filled by an earlier config update.
            currentSite = state.getString("key_restore_status_test_web_site", httpSiteNames[0]);
            // Any code other than 10, 1 or 5 falls back to the HTTP page.
            Fragment page = httpFragment;
            switch (testType) {
                case 10:
                    page = traceFragment;
                    break;
                case 1:
                    page = pingFragment;
                    break;
                case 5:
                    page = dnsFragment;
                    break;
            }
            // indexOf converts the page to its current position; for example, with the trace page
            // removed, the ping page is at 1.
            viewPager.setCurrentItem(fragments.indexOf(page));
            boolean running = state.getBoolean("key_restore_status_test_running", false);
            // A running test restores the locked UI and clears the current page's results.
            if (running) {
                onTestStart();
            }
        }
    }

    private void applyTestItems(Map<String, Object> items) {
        List resultHttpItems = (List) items.get("key_http_test_items");
        List resultTraceItems = (List) items.get("key_trace_test_items");
        List resultPingItems = (List) items.get("key_ping_test_items");
        List resultDnsItems = (List) items.get("key_dns_test_items");

        // The same list objects go to the fragments and into testItems, so resetFragmentItems
        // later shows exactly these lists again.
        httpFragment.setResults(resultHttpItems);
        traceFragment.setResults(resultTraceItems);
        pingFragment.setResults(resultPingItems);
        dnsFragment.setResults(resultDnsItems);

        testItems = new HashMap<>();
        testItems.put("key_http_test_items", resultHttpItems);
        testItems.put("key_trace_test_items", resultTraceItems);
        testItems.put("key_ping_test_items", resultPingItems);
        testItems.put("key_dns_test_items", resultDnsItems);
    }

    private void applySiteMaps(Map<String, Object> items) {
        httpSites = (Map<String, String>) (items.get("key_http_web_sites"));
        traceSites = (Map<String, String>) (items.get("key_trace_web_sites"));
        pingSites = (Map<String, String>) (items.get("key_ping_web_sites"));
        dnsSites = (Map<String, String>) (items.get("key_dns_web_sites"));
        dnsServers = (Map<String, String>) (items.get("key_dns_web_servers"));

        // Every map must be present here, since keySet is called on each. The names follow each
        // map's iteration order, which sets both the dialog order and which entry counts as first.
        httpSiteNames = httpSites.keySet().toArray(new String[0]);
        traceSiteNames = traceSites.keySet().toArray(new String[0]);
        pingSiteNames = pingSites.keySet().toArray(new String[0]);
        dnsSiteNames = dnsSites.keySet().toArray(new String[0]);
        dnsServerNames = dnsServers.keySet().toArray(new String[0]);

        // updateSiteSource must run before updateSiteInput, which reads currentSites and
        // currentSiteNames.
        updateSiteSource();
        updateSiteInput();
    }

    /**
     * Fills the site field with the last dialog choice for this type or, failing that, the address
     * of the first name. On the DNS page the second field also gets dnsServer, keeping a non-empty
     * value and otherwise using the first server.
     */
    private void updateSiteInput() {
        switch (testType) {
            case 5:
                currentSite = !TextUtils.isEmpty(selectedDnsSite) ? selectedDnsSite : currentSites.get(currentSiteNames[0]);
                dnsServer = !TextUtils.isEmpty(dnsServer) ? dnsServer : dnsServers.get(currentDnsServers[0]);
                secondSiteEdit.setText(dnsServer);
                break;
            case 10:
                currentSite = !TextUtils.isEmpty(selectedTraceSite) ? selectedTraceSite : currentSites.get(currentSiteNames[0]);
                break;
            case 11:
                currentSite = !TextUtils.isEmpty(selectedHttpSite) ? selectedHttpSite : currentSites.get(currentSiteNames[0]);
                break;
            case 1:
                currentSite = !TextUtils.isEmpty(selectedPingSite) ? selectedPingSite : currentSites.get(currentSiteNames[0]);
                break;
        }
        if (!TextUtils.isEmpty(currentSite)) {
            if (testType == 11) {
                currentSite = currentSite.replaceAll("http://", "");
            } else {
                currentSite = currentSite.replaceAll("https?://", "");
            }
        }
        siteEdit.setText(currentSite);
    }

    /**
     * Points the current names and map at those of testType. An unknown type leaves the previous
     * ones, and currentDnsServers changes only for DNS.
     */
    private void updateSiteSource() {
        switch (testType) {
            case 5:
                currentSiteNames = dnsSiteNames;
                currentDnsServers = dnsServerNames;
                currentSites = dnsSites;
                break;
            case 10:
                currentSiteNames = traceSiteNames;
                currentSites = traceSites;
                break;
            case 11:
                currentSiteNames = httpSiteNames;
                currentSites = httpSites;
                break;
            case 1:
                currentSiteNames = pingSiteNames;
                currentSites = pingSites;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backButton.getId()) {
            this.onBackPressed();
        } else if (id == otherButton.getId()) {
            presenter.exportResults();
        } else if (id == destinationSitesButton.getId()) {
            showIpDialog();
        } else if (id == secondSitesButton.getId()) {
            showDnsServerDialog();
        } else if (id == testControlButton.getId()) {
            // The network check is skipped while a test runs, so a running test can still be
            // stopped offline.
            if (!IManager.ManagerHolder.requireInstance().isNetworkAvailable() && !presenter.isRunning()) {
                Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Both fields are read on every page, so dnsServer takes whatever the hidden second
            // field holds.
            currentSite = siteEdit.getText().toString();
            dnsServer = secondSiteEdit.getText().toString();
            if (!TextUtils.isEmpty(currentSite)) {
                if (testType == 11) {
                    currentSite = currentSite.replaceAll("http://", "");
                } else {
                    currentSite = currentSite.replaceAll("https?://", "");
                }
            }
            // The field shows the target without the scheme that was stripped.
            siteEdit.setText(currentSite);
            // An empty field is sent as a single space rather than as an empty string.
            if (TextUtils.isEmpty(currentSite)) {
                currentSite = " ";
            }
            if (TextUtils.isEmpty(dnsServer)) {
                dnsServer = " ";
            }
            String site = currentSite;
            if (testType == 5) {
                // DNS sends site and server joined by a comma, for example "a.com,b.net".
                site = currentSite + "," + dnsServer;
            }
            presenter.toggleTest(testType, site, testItems);
        }
    }

    @Override
    public void onTestStart() {
        // Only the current type's page is cleared; the other pages keep their results.
        onTestStartPages();
        tabCover.setVisibility(View.VISIBLE);
        viewpagerCover.setVisibility(View.VISIBLE);
        // Inputs and pick-list buttons stay locked until onTestStop.
        siteEdit.setEnabled(false);
        secondSiteEdit.setEnabled(false);
        secondSitesButton.setClickable(false);
        destinationSitesButton.setClickable(false);
        testControlButton.setBackgroundResource(R.drawable.icon_test_stop);
        statusBar.setVisibility(View.VISIBLE);
        progressAnimator.start();
    }

    private void onTestStartPages() {
        switch (testType) {
            case 5:
                dnsFragment.clearResults();
                break;
            case 10:
                traceFragment.clearResults();
                break;
            case 11:
                httpFragment.clearResults();
                break;
            case 1:
                pingFragment.clearResults();
                break;
        }
    }

    @Override
    public void onTestStop() {
        tabCover.setVisibility(View.GONE);
        viewpagerCover.setVisibility(View.GONE);
        siteEdit.setEnabled(true);
        destinationSitesButton.setClickable(true);
        secondSiteEdit.setEnabled(true);
        secondSitesButton.setClickable(true);
        testControlButton.setBackgroundResource(R.drawable.icon_test_start);
        statusBar.setVisibility(View.GONE);
        // Plays the progress animation back instead of jumping to the end.
        progressAnimator.reverse();
        // Shows the testItems lists again on all four pages; testItems must have been set by a
        // config update before this runs.
        resetFragmentItems();
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onTestComplete() {
        // Resets the UI exactly as a stop does, then adds a completion toast.
        onTestStop();
        showToastRes(R.string.professional_test_completed);
    }

    private void resetFragmentItems() {
        List resultHttpItems = (List) testItems.get("key_http_test_items");
        List resultTraceItems = (List) testItems.get("key_trace_test_items");
        List resultPingItems = (List) testItems.get("key_ping_test_items");
        List resultDnsItems = (List) testItems.get("key_dns_test_items");
        httpFragment.setResults(resultHttpItems);
        traceFragment.setResults(resultTraceItems);
        pingFragment.setResults(resultPingItems);
        dnsFragment.setResults(resultDnsItems);
    }

    @Override
    public void onExportResult(int result) {
        // Only codes 1, 3 and 4 react; any other code shows nothing.
        switch (result) {
            case 1:
                IManager.ManagerHolder.requireInstance().validateEnvironment();
                break;
            case 3:
                showToastRes(R.string.sdcard_none);
                break;
            case 4:
                showToastRes(R.string.export_no_data);
                break;
        }
    }

    @Override
    public void onResult(ModelListener.ResultCallback callback, int action, Bundle param) {
    }

    @Override
    public void showMessage(String message) {
        // Routed through onStatus with code 6, which opens the message dialog.
        onStatus(6, message);
    }

    private void showDnsServerDialog() {
        // With no server list loaded yet, validateEnvironment runs instead of opening a dialog.
        if (currentDnsServers == null) {
            IManager.ManagerHolder.requireInstance().validateEnvironment();
            return;
        }
        // Built once from the array held at that moment. A pick applies only on the DNS page and
        // only fills the field; it does not start a test.
        if (dnsDialog == null) {
            dnsDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_common_dns)
                    .setItems(currentDnsServers, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (testType) {
                                case 5:
                                    dnsServer = dnsServers.get(currentDnsServers[which]);
                                    secondSiteEdit.setText(dnsServer);
                                    break;
                            }
                        }
                    }).create();
        }
        dnsDialog.show();
    }

    private void showIpDialog() {
        // With no site list loaded yet, validateEnvironment runs instead of opening a dialog.
        if (currentSiteNames == null) {
            IManager.ManagerHolder.requireInstance().validateEnvironment();
            return;
        }
        if (ipDialog == null) {
            ipDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_common_ip)
                    .setItems(currentSiteNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking a site both records it as that type's selection and toggles
                            // the test at once if the network is up.
                            String site = currentSite;
                            switch (testType) {
                                case 5:
                                    selectedDnsSite = currentSite = currentSites.get(currentSiteNames[which]);
                                    dnsServer = secondSiteEdit.getText().toString();
                                    // site keeps the map value joined to the second field's
                                    // current text.
                                    site = currentSite + "," + dnsServer;
                                    break;
                                case 10:
                                    selectedTraceSite = currentSite = currentSites.get(currentSiteNames[which]);
                                    site = currentSite;
                                    break;
                                case 11:
                                    selectedHttpSite = currentSite = currentSites.get(currentSiteNames[which]);
                                    site = currentSite;
                                    break;
                                case 1:
                                    selectedPingSite = currentSite = currentSites.get(currentSiteNames[which]);
                                    site = currentSite;
                                    break;
                            }
                            if (TextUtils.isEmpty(currentSite)) {
                                currentSite = " ";
                            }
                            if (TextUtils.isEmpty(dnsServer)) {
                                dnsServer = " ";
                            }
                            // Stripping happens after site was taken, so the presenter gets the
                            // map value unchanged while the field shows the stripped form.
                            if (!TextUtils.isEmpty(currentSite)) {
                                if (testType == 11) {
                                    currentSite = currentSite.replaceAll("http://", "");
                                } else {
                                    currentSite = currentSite.replaceAll("https?://", "");
                                }
                            }
                            siteEdit.setText(currentSite);
                            if (IManager.ManagerHolder.requireInstance().isNetworkAvailable()) {
                                presenter.toggleTest(testType, site, testItems);
                            } else {
                                IManager.ManagerHolder.requireInstance().validateEnvironment();
                            }
                        }
                    }).create();
        }
        ipDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        httpSiteNames = null;
        traceSiteNames = null;
        dnsSiteNames = null;
        pingSiteNames = null;
        currentSiteNames = null;
        currentSite = null;
        selectedDnsSite = null;
        selectedHttpSite = null;
        selectedTraceSite = null;
        selectedPingSite = null;
        currentSites = null;
        dnsSites = null;
        httpSites = null;
        traceSites = null;
        pingSites = null;
        testItems = null;
        // Leaves the application's activity list that initFragments joined.
        MobileIQApplication.getInstance().activities.remove(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The second input row is full height on the DNS page and grows with the swipe from the page
        // before it toward it. With 62 px and offset 0.5 it is 31 px; elsewhere it collapses to 0.
        int dnsPosition = fragments.indexOf(dnsFragment);
        // If the DNS page was removed, dnsPosition is -1 and neither first branch can match, so
        // the row stays at height 0.
        if (position == dnsPosition) {
            secondArgsLayout.getLayoutParams().height = pagePixelHeight;
            secondArgsLayout.requestLayout();
        } else if (position == dnsPosition - 1) {
            secondArgsLayout.getLayoutParams().height = (int) (pagePixelHeight * positionOffset);
            secondArgsLayout.requestLayout();
        } else {
            secondArgsLayout.getLayoutParams().height = 0;
            secondArgsLayout.requestLayout();
        }
    }

    /**
     * The test type is taken from the fragment shown at the selected position.
     */
    @Override
    public void onPageSelected(int position) {
        Fragment page = fragments.get(position);
        if (page == httpFragment) {
            testType = 11;
        } else if (page == traceFragment) {
            testType = 10;
        } else if (page == pingFragment) {
            testType = 1;
        } else if (page == dnsFragment) {
            testType = 5;
        }
        // Visibility only; the row's height still comes from onPageScrolled.
        secondSiteEdit.setVisibility(View.VISIBLE);
        secondSitesButton.setVisibility(View.VISIBLE);
        // Reloads the site source and site field for the new type before the dialog is reset.
        updateSiteSource();
        updateSiteInput();
        // the site list changes with the test type, so the dialog is rebuilt on next use
        ipDialog = null;
        Logger.debug(TAG, "Selected position:" + position);
    }

    @Override
    public Object onAction(int actionCode, Bundle state) {
        return null;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onStatus(int code, String message) {
        switch (code) {
            case 6:
                showMessageDialog(message);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        boolean systemBackground = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        if (presenter != null) {
            // While a background test runs, the view is detached and the presenter is registered
            // for the next instance, so the test keeps going; in every other case the presenter is
            // destroyed. The activity finishes either way.
            if (systemBackground && presenter.isRunning()) {
                showToast(getString(R.string.alert_testing_in_background));
                presenter.attachView((ProfessionalTestView) null);
                ViewRegistry.getInstance().register("ProfessionalTestActivity", presenter);
            } else {
                presenter.destroy();
            }
        }
        finish();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToastRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void showMessageDialog(String message) {
        // Built once and reused; only the message text changes between shows.
        if (messageDialog == null) {
            messageDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.information)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
        messageDialog.setMessage(message);
        messageDialog.show();
    }
}
