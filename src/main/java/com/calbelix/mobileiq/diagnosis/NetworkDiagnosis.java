/*
 * Runs a fixed sequence of network health checks on one shared background thread and turns their
 * outcomes into a summary for a test observer. DiagnosisTask calls the steps in order. Each step
 * sets status to its step number, reports checking, normal or invalid through notifyListener, then
 * restores status to running. The instance is its own listener, so onNetworkEvent records each
 * outcome into a SettingsState and a bit mask, then publishes a JSON result on an invalid HTTP
 * step or on the normal system step. DNS, ping and HTTP sub-tests start asynchronously and are
 * awaited on per-step locks that stop() wakes.
 */
package com.calbelix.mobileiq.diagnosis;

import android.app.ActivityManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.Formatter;

import com.calbelix.common.SystemManager;
import com.calbelix.common.NetworkEventListener;
import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.bean.SettingsState;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.common.AgentState;
import com.calbelix.common.Releasable;
import com.calbelix.ndk.test.DnsTest;
import com.calbelix.ndk.test.HttpTest;
import com.calbelix.ndk.test.PingTest;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.test.TestManager;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The diagnosis which performs the basic network connection checks.
 * <p>The steps run in this order: IP -> Gateway -> DNS -> Operator -> Internet -> HTTP -> System.
 * Each step is reported to the listener, and the summary is published to the test observer.</p>
 */
public class NetworkDiagnosis implements NetworkEventListener, Releasable, Test {
    private static final String TAG = "NetworkDiagnosis";

    /**
     * Status values and step numbers share one status field: -1 stopped, 0 running between steps,
     * 1 to 7 the step in progress, 255 closed. isTesting, DiagnosisTask and every step guard rely
     * on this ordering.
     */
    public interface DiagnosisConstants {
        /**
         * Upper bound for one awaitResult wait, 30 seconds. A step that tries several hosts or
         * servers can wait this long once per host.
         */
        long TIMEOUT_MS = 30000L; // ms
        int STATUS_STOPPED = -1;
        int STATUS_RUNNING = 0;
        /*
         * STEP_xxx > 0
         */

        int STEP_IP = 1;
        int STEP_GATEWAY = 2;
        int STEP_DNS = 3;
        int STEP_OPERATOR = 4;
        int STEP_INTERNET = 5;
        int STEP_HTTP = 6;
        int STEP_SYSTEM = 7;

        /**
         * Highest status value; DiagnosisTask refuses to run when status is at or above it, so a
         * closed diagnosis cannot be restarted.
         */
        int STATUS_CLOSED = 255;

        int RESULT_CODE_OK = 0;           // diagnose is success finally, no exception
        int RESULT_CODE_ALERT = 1;        // diagnose is failed finally, has exception

        /**
         * Keys of the published result JSON. The content is a Bundle holding the SettingsState and
         * the invalid-step mask, and the step value is always 1 here.
         */
        String KEY_RESULT_CONTENT = "key_result_content";
        String KEY_RESULT_STEP = "key_result_step";
        String KEY_RESULT_CODE = "key_result_code";
    }

    /**
     * Static, so every instance shares this one thread. Runs are executed one after another, and a
     * run queued by start() waits until the previous run's steps have all returned.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Receives the published result JSON; only one observer is held, and close() clears it.
     */
    private TestObserver observer;
    /**
     * Created lazily by addStatusTracker and stays null until a tracker is added.
     */
    private List<TestStatusTracker> statusTrackers;
    private Object tag;
    /**
     * Per-step monitors. A sub-test's ResultObserver notifies the same lock that awaitResult waits
     * on, and wakeAllWaiters notifies all four so stop() can end any wait in progress.
     */
    private Object dnsLock = new Object();
    private Object operatorLock = new Object();
    private Object internetLock = new Object();
    private Object httpLock = new Object();

    /**
     * Result of the current run; null until onNetworkEvent publishes, and reset at run start and
     * on stop. A non-null value also tells the system step that the HTTP step already published.
     */
    private JSONObject result;
    /**
     * Written by the diagnosis thread and by callers of stop() and close(); each step compares it
     * with STATUS_RUNNING, STATUS_STOPPED and STATUS_CLOSED to detect cancellation.
     */
    private int status = 0;
    /**
     * Accumulates the state of each step for one publish; recreated on the next event after it is
     * cleared.
     */
    private SettingsState diagnosisResult = null;
    /**
     * Bit mask of invalid steps: bit 0 IP, 1 gateway, 2 DNS, 3 operator, 4 internet, 5 HTTP. DNS
     * and HTTP invalid gives 4 + 32 = 36. buildResultSummary rebuilds it from the recorded state.
     */
    private int resultFlags = 0;
    /**
     * Event sink for step reports; set to this instance by the constructor and cleared by close().
     */
    private NetworkEventListener listener;
    private SystemManager systemManager = SystemManager.getInstance();
    /**
     * The diagnosis parameters from the "mobileIq" configuration.
     */
    private JSONObject parameter = ManagerHolder.requireInstance().getServerSession().getServerHello("mobileIq").optJSONObject("diagnosis");

    /**
     * Constructs the diagnosis, fills in the default parameters and registers it with the test manager.
     */
    public NetworkDiagnosis() {
        // Runs after the field initializers, so it fills gaps in the configuration already fetched
        // into parameter; values sent by the server are kept.
        setDefaultDiagnosisParameter();
        // Routes every step report back into this instance's onNetworkEvent, which is where
        // outcomes are recorded and published.
        setListener(this);
        // Registers the instance with the test manager only after defaults and listener are in
        // place.
        TestManager.get().invokeManage(this);
    }

    /**
     * Sets the default diagnosis parameters.
     */
    private void setDefaultDiagnosisParameter() {
        // Without a diagnosis object in the server configuration, a new object holding only the
        // defaults below is used.
        if(parameter == null) {
            parameter = new JSONObject();
        }
        //diagnosis
        JsonUtils.putIfAbsent(parameter, "dnsDomainNames", "www.baidu.com");
        // dnsDomainNames, operatorIps, internetIps and internetWebSites are split on commas by the
        // steps, so several hosts can be given in one string.
        JsonUtils.putIfAbsent(parameter, "dnsPacketCount", 3);
        JsonUtils.putIfAbsent(parameter, "dnsPacketTimeout", 1000000);
        JsonUtils.putIfAbsent(parameter, "dnsSpacingTime", 1000000);
        JsonUtils.putIfAbsent(parameter, "internetIps", "61.135.169.125");
        JsonUtils.putIfAbsent(parameter, "internetWebSites", "http://www.baidu.com/");
        JsonUtils.putIfAbsent(parameter, "internetWebSitesTimeout", 10000000);
        JsonUtils.putIfAbsent(parameter, "lossPercentThreshold", 90);
        JsonUtils.putIfAbsent(parameter, "operatorIps", "61.135.169.125");
        JsonUtils.putIfAbsent(parameter, "packetCount", 3);
        JsonUtils.putIfAbsent(parameter, "packetTimeout", 6000000);
        JsonUtils.putIfAbsent(parameter, "spacingTime", 3000000);
    }

    /**
     * Sets the network event listener.
     *
     * @param listener the network event listener to be set
     */
    public void setListener(NetworkEventListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener of the diagnosis step state.
     *
     * @param step     step name
     * @param flag     flag, 1 checking, 2 normal, 3 invalid
     * @param descInfo description content
     * @return true if a listener was notified, else false
     */
    private boolean notifyListener(String step, int flag, String descInfo) {
        // Copies the field to a local so the null check and the call use the same reference even
        // if close() clears the field meanwhile. After close no reports reach onNetworkEvent.
        NetworkEventListener listener = this.listener;
        if (listener != null) {
            listener.onNetworkEvent(step, flag, descInfo);
            return true;
        }
        return false;
    }

    /**
     * Restore diagnosis status from running to normal, if current status is the same as the specified
     * function status.
     *
     * @param funcStatus diagnosis function status
     */
    private void restoreStatus(int funcStatus) {
        // Resets only when status still holds this step's number. If stop() or close() changed it
        // during the step, the stopped or closed value is kept, so the next step's guard sees it
        // and skips.
        if (status == funcStatus)
            setStatus(DiagnosisConstants.STATUS_RUNNING);
    }

    /**
     * Diagnose the local IP.
     */
    private void diagnoseIp() {
        // Every step starts with this guard. Any value other than running means stop() or close()
        // was called, or a step still holds the status, so this step does nothing.
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running ip diagnosis!");
        setStatus(DiagnosisConstants.STEP_IP);
        // Passes STEP_IP, whose value 1 equals the checking flag the other steps pass.
        notifyListener("IP", DiagnosisConstants.STEP_IP, String.format(ResourceLoader.getString("dgns_checking"), " IP "));
        boolean ipInvalid = false;
        int type = -1;
        // With agent status 1 and the NCard interface up, the preferred IP is resolved by name;
        // otherwise the WiFi address int is checked for being neither wildcard nor multicast, so
        // an address of 0 is invalid.
        if (AgentState.getInstance().getStatus() == 1 && SystemManager.isNCardUp())
            ipInvalid = !isReachableHost(SystemManager.getInstance().getPreferredIp());
        else
            ipInvalid = !isRoutableIp(systemManager.getWifiIpAddress());
        // The cancellation check runs only after a valid result; an invalid IP is still reported
        // even when the diagnosis was stopped during the check.
        if (!ipInvalid && ((type = status) == DiagnosisConstants.STATUS_STOPPED || type == DiagnosisConstants.STATUS_CLOSED)) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        if (ipInvalid)
            notifyListener("IP", 3, String.format(ResourceLoader.getString("dgns_invalid"), " IP "));
        else
            notifyListener("IP", 2, String.format(ResourceLoader.getString("dgns_normal"), " IP "));
        // Hands the status back to running so the next step's guard passes.
        restoreStatus(DiagnosisConstants.STEP_IP);
    }

    /**
     * Diagnose the local gateway.
     */
    private void diagnoseGateway() {
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running gateway diagnosis!");
        setStatus(DiagnosisConstants.STEP_GATEWAY);
        notifyListener("GATEWAY", 1, String.format(ResourceLoader.getString("dgns_checking"),
            ResourceLoader.getString("gateway")));
        int type = -1;
        boolean gatewayInvalid;
        if (AgentState.getInstance().getStatus() == 1 && SystemManager.isNCardUp()) {
            // On the NCard path the preferred gateway is resolved by name rather than tested for
            // routability as an int.
            gatewayInvalid = !isReachableHost(SystemManager.getInstance().getPreferredGateway());
        } else {
            // A missing WifiManager gives null DHCP info, which the next line treats as an invalid
            // gateway.
            DhcpInfo dhcpInfo = getWifiDhcpInfo();
            gatewayInvalid = dhcpInfo == null || !isRoutableIp(dhcpInfo.gateway);
        }
        if (!gatewayInvalid && ((type = status) == DiagnosisConstants.STATUS_STOPPED || type == DiagnosisConstants.STATUS_CLOSED)) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        if (gatewayInvalid)
            notifyListener("GATEWAY", 3, String.format(ResourceLoader.getString("dgns_invalid"),
                ResourceLoader.getString("gateway")));
        else
            notifyListener("GATEWAY", 2, String.format(ResourceLoader.getString("dgns_normal"),
                ResourceLoader.getString("gateway")));
        restoreStatus(DiagnosisConstants.STEP_GATEWAY);
    }

    /**
     * Diagnose the local DNS.
     */
    private void diagnoseDns() {
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running dns diagnosis!");
        setStatus(DiagnosisConstants.STEP_DNS);
        notifyListener("DNS", 1, String.format(ResourceLoader.getString("dgns_checking"), " DNS "));
        // The domains are the comma-separated dnsDomainNames parameter; a domain is used as given.
        String[] domains = parameter.optString("dnsDomainNames", "").split(",");
        boolean ok = false;

        // Only the WiFi branch changes this; it stays true when no DHCP info is available, which
        // skips the DNS tests.
        boolean unreachable = true;
        // At least one domain must resolve through the system resolver first. If none does, no
        // per-server test runs, ok stays false and DNS is reported invalid.
        if (anyHostReachable(domains)) {
            if (AgentState.getInstance().getStatus() == 1 && SystemManager.isNCardUp()) {
                // The NCard path tests each domain against the DNS servers the system manager
                // reports for that interface.
                List<String> dnsServers = SystemManager.getInstance().getDnsServers();
                // Resolves the DNS servers in turn until one fails; the outcome is not used
                Iterator<String> iterator = dnsServers.iterator();
                while (iterator.hasNext() && isReachableHost(iterator.next())) {
                }

                // major stays true until any domain and server pair succeeds; both loops then
                // break. With domains a,b and servers s1,s2 where a at s1 fails and a at s2
                // succeeds, exactly two tests run.
                boolean major = true;
                for (int i = 0; i < domains.length; i++) {
                    for (int j = 0; j < dnsServers.size(); j++) {
                        if (testDns(domains[i], dnsServers.get(j), dnsLock)) {
                            ok = true;
                            major = false;
                        }
                        // Checked after every DNS test, which stop() may end early by waking
                        // dnsLock. Returning here skips the final report and restoreStatus,
                        // leaving the stopped or closed status in place.
                        int type = status;
                        if (type == DiagnosisConstants.STATUS_STOPPED || type == DiagnosisConstants.STATUS_CLOSED) {
                            Logger.info(TAG, "The test is likely cancelled!");
                            return;
                        }
                        if (!major)
                            break;
                    }
                    if (!major)
                        break;
                }
            }
            else {
                // The WiFi path tests the two DNS servers handed out by DHCP.
                DhcpInfo dhcpInfo = getWifiDhcpInfo();
                int ips[] = null;
                if (dhcpInfo != null) {
                    ips = new int[] {dhcpInfo.dns1, dhcpInfo.dns2};
                    // The pair counts as usable when at least one entry is routable; the loop
                    // below still tests both entries.
                    if (!isRoutableIp(ips[0]) && !isRoutableIp(ips[1]))
                        unreachable = true;
                    else
                        unreachable = false;
                }
                // When dhcpInfo was null, unreachable stayed true, so ips is never read while
                // still null.
                if (!unreachable) {
                    boolean major = true;
                    for (int i = 0; i < domains.length; i++) {
                        for (int j = 0; j < ips.length; j++) {
                            if (testDnsByIp(domains[i], ips[j], dnsLock)) {
                                ok = true;
                                major = false;
                            }
                            int type = status;
                            if (type == DiagnosisConstants.STATUS_STOPPED || type == DiagnosisConstants.STATUS_CLOSED) {
                                Logger.info(TAG, "The test is likely cancelled!");
                                return;
                            }
                            if (!major)
                                break;
                        }
                        if (!major)
                            break;
                    }
                }
            }
        }
        // ok is true only when some DNS test succeeded; an early cancellation return never reaches
        // this report.
        if (!ok)
            notifyListener("DNS", 3, String.format(ResourceLoader.getString("dgns_invalid"), " DNS "));
        else
            notifyListener("DNS", 2, String.format(ResourceLoader.getString("dgns_normal"), " DNS "));
        restoreStatus(DiagnosisConstants.STEP_DNS);
    }

    /**
     * Test whether the DNS is reachable by the DNS IP.
     *
     * @param domain     the testing domain
     * @param ip         the DNS server ip in integer format.
     * @param dnsTestLock the DNS test lock object
     * @return true if reachable, else false
     */
    private boolean testDnsByIp(String domain, int ip, Object dnsTestLock) {
        String addr = null;
        try {
            // Turns the DhcpInfo int into an InetAddress through CommonUtils2, then into the text
            // form DnsTest takes. A conversion failure counts as an unreachable server.
            addr = InetAddress.getByAddress(CommonUtils2.intToBytesLittleEndian(ip)).getHostAddress();
        } catch (UnknownHostException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        // Delegates to testDns so both DNS paths share the same wait and timeout handling.
        return testDns(domain, addr, dnsTestLock);
    }

    /**
     * Test whether the DNS is reachable by the IP.
     *
     * @param domain     the testing domain
     * @param ip         the DNS server ip
     * @param dnsTestLock the DNS test lock object
     * @return true if reachable, else false
     */
    private boolean testDns(String domain, String ip, Object dnsTestLock) {
        // The builder may return null, which counts as a failed lookup without starting anything.
        DnsTest dnsTest = new DnsTest.Builder()
            .setTestDomain(domain)
            .setDnsServerIp(ip)
            .build();
        if (dnsTest == null)
            return false;
        // The observer is registered before start() so a result that arrives immediately is still
        // recorded.
        ResultObserver observer = new ResultObserver(dnsTestLock);
        dnsTest.registerObserver(observer);
        dnsTest.start();
        try {
            // Blocks the diagnosis thread for up to TIMEOUT_MS. An interrupt is swallowed and
            // whatever the observer recorded so far decides the result.
            awaitResult(observer, dnsTestLock);
        } catch (InterruptedException e) {
        }
        // The test is closed whether it finished, timed out or was woken by stop().
        dnsTest.close();
        observer.waitLock = null;
        // False when the wait ended by timeout or stop before the observer reported.
        return observer.reachable;
    }

    /**
     * Diagnose the operator by pinging the configured operator IPs.
     */
    private void diagnoseOperatorIp() {
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running operator diagnosis!");
        setStatus(DiagnosisConstants.STEP_OPERATOR);
        notifyListener("OPERATOR", 1, String.format(ResourceLoader.getString("dgns_checking"),
            ResourceLoader.getString("operator")));
        boolean opertorInvalid = true;
        // operatorIps is comma-separated; the same default list is used when the server gives
        // none.
        String[] ips = parameter.optString("operatorIps", "").split(",");

        // Pings are tried only when at least one operator IP resolves; otherwise the operator is
        // invalid with no ping at all.
        if (anyHostReachable(ips)) {
            opertorInvalid = !pingAny(ips, operatorLock);
            int type = -1;
            // Checked only after the ping path, since pings may have been cut short by stop().
            if ((type = status) == DiagnosisConstants.STATUS_STOPPED || type == DiagnosisConstants.STATUS_CLOSED) {
                Logger.info(TAG, "The test is likely cancelled!");
                return;
            }
        }
        if (opertorInvalid)
            notifyListener("OPERATOR", 3, String.format(ResourceLoader.getString("dgns_invalid"),
                ResourceLoader.getString("operator")));
        else
            notifyListener("OPERATOR", 2, String.format(ResourceLoader.getString("dgns_normal"),
                ResourceLoader.getString("operator")));
        restoreStatus(DiagnosisConstants.STEP_OPERATOR);
    }

    /**
     * Diagnose the operator by resolving the configured operator IPs and DNS domains.
     */
    private void diagnoseOperator() {
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running operator diagnosis!");
        setStatus(DiagnosisConstants.STEP_OPERATOR);
        notifyListener("OPERATOR", 1, String.format(ResourceLoader.getString("dgns_checking"),
            ResourceLoader.getString("operator")));
        boolean opertorInvalid = true;
        // Reads both operator IPs and DNS domains; this variant runs no ping or DNS test.
        String[] ips = parameter.optString("operatorIps", "").split(",");
        String[] domains = parameter.optString("dnsDomainNames", "").split(",");
        // The operator is normal exactly when at least one operator IP and at least one domain
        // resolve; a single resolvable entry in each list is enough.
        if (anyHostReachable(ips) && anyHostReachable(domains)) {
            opertorInvalid = false;
            int type = -1;
            // Reached only on success; after a stop during resolution the result is not reported.
            if ((type = status) == DiagnosisConstants.STATUS_STOPPED || type == DiagnosisConstants.STATUS_CLOSED) {
                Logger.info(TAG, "The test is likely cancelled!");
                return;
            }
        }
        if (opertorInvalid)
            notifyListener("OPERATOR", 3, String.format(ResourceLoader.getString("dgns_invalid"),
                ResourceLoader.getString("operator")));
        else
            notifyListener("OPERATOR", 2, String.format(ResourceLoader.getString("dgns_normal"),
                ResourceLoader.getString("operator")));
        restoreStatus(DiagnosisConstants.STEP_OPERATOR);
    }

    /**
     * Pings the IPs in turn until one of them answers.
     *
     * @param ips        the array of destination IP string
     * @param pingTestLock the ping test lock object
     * @return true if any host answered, else false
     */
    private boolean pingAny(String[] ips, Object pingTestLock) {
        boolean reachable;
        // With no resolvable host, no ping is attempted and false is returned at once.
        if (!anyHostReachable(ips)) {
            reachable = false;
        }
        else {
            // allFailed becomes false on the first answering host and the loop breaks. For ips a,b
            // where a fails and b answers: true, then false, so b is the last host pinged and the
            // result is true.
            boolean allFailed = true;
            for (int i = 0; i < ips.length; i++) {
                allFailed &= !pingHost(ips[i], pingTestLock);
                if (!allFailed) {
                    break;
                }
            }
            reachable = !allFailed;
        }
        return reachable;
    }

    /**
     * Pings the host.
     *
     * @param ip         the destination IP string
     * @param pingTestLock the ping test lock object
     * @return true if the ping test succeeded without losing all packets, else false
     */
    private boolean pingHost(String ip, Object pingTestLock) {
        // The builder may return null, which counts as a failed ping.
        PingTest pingTest = new PingTest.Builder().setDestNodeIp(ip).build();
        if (pingTest == null)
            return false;
        // Same register, start, wait and close sequence as testDns, on the caller's lock.
        ResultObserver observer = new ResultObserver(pingTestLock);
        pingTest.registerObserver(observer);
        pingTest.start();
        try {
            awaitResult(observer, pingTestLock);
        } catch (InterruptedException e) {
        }
        pingTest.close();
        observer.waitLock = null;
        // ResultObserver also treats a ping result with 100 percent loss as unreachable.
        return observer.reachable;
    }

    /**
     * Diagnose the internet.
     */
    private void diagnoseInternet() {
        if (this.status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running internet diagnosis!");
        setStatus(DiagnosisConstants.STEP_INTERNET);
        notifyListener("INTERNET", 1, String.format(ResourceLoader.getString("dgns_checking"),
            ResourceLoader.getString("internet")));
        boolean internetInvalid = true;
        // internetIps is comma-separated; the first IP that answers a ping marks the internet as
        // normal.
        String[] ips = parameter.optString("internetIps").split(",");
        if (anyHostReachable(ips)) {
            internetInvalid = !pingAny(ips, internetLock);
            // This local named status shadows the field; this.status is the live value being
            // checked.
            int status = -1;
            if ((status = this.status) == DiagnosisConstants.STATUS_STOPPED || status == DiagnosisConstants.STATUS_CLOSED) {
                Logger.info(TAG, "The test is likely cancelled!");
                return;
            }
        }
        if (internetInvalid)
            notifyListener("INTERNET", 3, String.format(ResourceLoader.getString("dgns_invalid"),
                ResourceLoader.getString("internet")));
        else
            notifyListener("INTERNET", 2, String.format(ResourceLoader.getString("dgns_normal"),
                ResourceLoader.getString("internet")));
        restoreStatus(DiagnosisConstants.STEP_INTERNET);
    }

    /**
     * Diagnose the HTTP.
     */
    private void diagnoseHttp() {
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running http diagnosis!");
        setStatus(DiagnosisConstants.STEP_HTTP);
        notifyListener("HTTP", 1, String.format(ResourceLoader.getString("dgns_checking"),
            ResourceLoader.getString("httpData")));
        // Only the first entry of internetWebSites is tested; further comma-separated URLs are
        // ignored.
        String[] urls = parameter.optString("internetWebSites").split(",");
        boolean httpInvalid = false;
        if (urls.length > 0) {
            // A failed or timed-out HTTP test marks the step invalid, which publishes the result
            // early in onNetworkEvent.
            httpInvalid = !httpHost(urls[0], httpLock);
            int status = -1;
            if ((status = this.status) == DiagnosisConstants.STATUS_STOPPED || status == DiagnosisConstants.STATUS_CLOSED) {
                Logger.info(TAG, "The test is likely cancelled!");
                return;
            }
        }
        if (httpInvalid)
            notifyListener("HTTP", 3, String.format(ResourceLoader.getString("dgns_invalid"),
                ResourceLoader.getString("httpData")));
        else
            notifyListener("HTTP", 2, String.format(ResourceLoader.getString("dgns_normal"),
                ResourceLoader.getString("httpData")));
        restoreStatus(DiagnosisConstants.STEP_HTTP);
    }

    /**
     * Runs an HTTP test against the URL.
     *
     * @param url         the URL of HTTP host
     * @param httpTestLock the HTTP test lock object
     * @return true if reachable, else false
     */
    private boolean httpHost(String url, Object httpTestLock) {
        // The URL is passed through setDestNodeIp; a null builder result counts as a failed test.
        HttpTest httpTest = new HttpTest.Builder().setDestNodeIp(url).build();
        if (httpTest == null)
            return false;
        ResultObserver observer = new ResultObserver(httpTestLock);
        httpTest.registerObserver(observer);
        httpTest.start();
        try {
            awaitResult(observer, httpTestLock);
        } catch (InterruptedException e) {
        }
        httpTest.close();
        observer.waitLock = null;
        return observer.reachable;
    }

    /**
     * Reports CPU usage and available memory; it only ever sends checking and normal, and that
     * normal report is the event onNetworkEvent uses to publish the run's result.
     */
    private void diagnoseSystem() {
        if (status != DiagnosisConstants.STATUS_RUNNING) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        Logger.info(TAG, "Running system diagnosis!");
        setStatus(DiagnosisConstants.STEP_SYSTEM);
        notifyListener("SYSTEM", 1, String.format(ResourceLoader.getString("dgns_checking"),
            ResourceLoader.getString("system")));
        // CPU usage comes from the system manager and available memory from
        // ActivityManager.getMemoryInfo.
        double cpu = SystemManager.getInstance().getCpuUsagePercent();
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) ManagerHolder.requireInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memInfo);
        int status = -1;
        if ((status = this.status) == DiagnosisConstants.STATUS_STOPPED || status == DiagnosisConstants.STATUS_CLOSED) {
            Logger.info(TAG, "The test is likely cancelled!");
            return;
        }
        // Locale.ENGLISH fixes the decimal separator in the CPU figure regardless of device
        // locale, and underscores in the formatted text become line breaks.
        notifyListener("SYSTEM", 2, String.format(Locale.ENGLISH, ResourceLoader.getString("dgns_avail_cpu_mem"), cpu,
            Formatter.formatFileSize(ManagerHolder.requireInstance().getContext(), memInfo.availMem)).replace("_", "\n"));
        restoreStatus(DiagnosisConstants.STEP_SYSTEM);
    }

    //region implementing the Test interface

    /**
     * Gets the testing id.
     *
     * @return the testing testing id
     */
    @Override
    public long getTestId() {
        // The diagnosis has no id, destination, type or duration of its own, so these getters
        // return fixed placeholders.
        return -1;
    }

    /**
     * Gets the destination name by testing.
     *
     * @return the destination name
     */
    @Override
    public String getDstName() {
        return "";
    }

    /**
     * Gets the testing type.
     *
     * @return the testing type
     */
    @Override
    public String getTestType() {
        return "-1";
    }

    /**
     * Gets the testing parameter.
     *
     * @return the testing parameter
     */
    @Override
    public JSONObject getParameter() {
        // Returns the same object the steps read, so changes made through it affect later runs.
        return parameter;
    }

    /**
     * Sets the testing parameter.
     *
     * @param parameter the testing parameter to be set
     */
    @Override
    public void setParameter(JSONObject parameter) {
        // Replaces the parameter without applying the defaults again.
        this.parameter = parameter;
    }

    /**
     * Gets the testing status.
     *
     * @return the testing status
     */
    @Override
    public int getStatus() {
        // One of the STATUS values or a step number from 1 to 7.
        return status;
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    @Override
    public Object getTag() {
        return tag;
    }

    /**
     * Gets the testing duration; the diagnosis always returns -1.
     *
     * @return the testing duration
     */
    @Override
    public long getDuration() {
        return -1;
    }

    /**
     * Sets the tag.
     *
     * @param tag the testing tag to be set
     */
    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Registers the testing observer.
     *
     * @param observer the testing observer to be registered
     */
    @Override
    public void registerObserver(TestObserver observer) {
        // Replaces any previously registered observer.
        this.observer = observer;
    }

    /**
     * Starts the testing.
     */
    @Override
    public void start() {
        // A step in progress is stopped first so its wait ends; the new task then queues on the
        // shared executor and begins only after the old run returns.
        if (isTesting()) {
            stop();
        }
        executor.execute(new DiagnosisTask());
    }

    /**
     * Stops the testing.
     */
    @Override
    public void stop() {
        // Setting STOPPED before waking makes the awaitResult loop exit once woken and makes every
        // later step's guard fail.
        setStatus(DiagnosisConstants.STATUS_STOPPED);
        //-- wake any thread waiting on a test lock
        wakeAllWaiters();
        // Clearing the result lets the next run's system step publish again.
        result = null;
    }

    /**
     * Closes then testing.
     */
    @Override
    public void close() {
        // stop() wakes waiting threads before the observer and listener are cleared.
        stop();
        observer = null;
        listener = null;
        // CLOSED is set last, replacing STOPPED, so DiagnosisTask refuses any later start.
        setStatus(DiagnosisConstants.STATUS_CLOSED);
    }

    /**
     * Gets the testing result.
     *
     * @return the testing result
     */
    @Override
    public JSONObject getResult() {
        // Null until a run publishes, and after stop().
        return result;
    }

    /**
     * Blocking is not supported by the diagnosis, so this always throws a runtime exception.
     *
     * @param isParallelBlockMode a boolean value
     */
    @Override
    public void setBlocked(boolean isParallelBlockMode) {
        throw new RuntimeException("This test is not support block!");
    }


    /**
     * Adds the test status tracker.
     *
     * @param tracker the test status tracker to be added
     */
    @Override
    public void addStatusTracker(Test.TestStatusTracker tracker) {
        // Created on first use so a diagnosis with no trackers keeps no list.
        if (statusTrackers == null)
            statusTrackers = new ArrayList<TestStatusTracker>();
        // Null trackers and trackers already in the list are ignored.
        if (tracker != null && !statusTrackers.contains(tracker))
            statusTrackers.add(tracker);
    }

    /**
     * Removes the test status tracker.
     *
     * @param tracker the test status tracker to be removed
     */
    @Override
    public void removeStatusTracker(Test.TestStatusTracker tracker) {
        // Local copy so a concurrent change of the field does not affect the null check.
        List<TestStatusTracker> statusTrackers = this.statusTrackers;
        if (statusTrackers != null)
            statusTrackers.remove(tracker);
    }

    /**
     * Returns whether the testing is running.
     *
     * @return true if the testing is running, else false
     */
    @Override
    public boolean isTesting() {
        int status = this.status;
        // True only while a step number is held. Running (0), stopped (-1) and closed (255) all
        // give false; STEP_DNS (3) gives true.
        return status > DiagnosisConstants.STATUS_RUNNING && status < DiagnosisConstants.STATUS_CLOSED;
    }

    /**
     * Sets the status and notify all the status trackers.
     *
     * @param status testing status
     */
    protected void setStatus(int status) {
        // The field is written before trackers are told, so a tracker reading getStatus sees the
        // new value.
        this.status = status;
        // Iterates a copy so a tracker can add or remove trackers from its callback without
        // disturbing the loop.
        List<TestStatusTracker> statusTrackers = this.statusTrackers == null ? null : new ArrayList<TestStatusTracker>(this.statusTrackers);
        if (statusTrackers != null) {
            for (TestStatusTracker tracker : statusTrackers)
                tracker.onStatusChanged(this, this.status);
        }
    }

    /**
     * Wake once for all the locking waiting threads.
     */
    private void wakeAllWaiters() {
        // Each lock must be held to call notifyAll on it. All four are woken because the step in
        // progress is not recorded here.
        synchronized (dnsLock) {
            dnsLock.notifyAll();
        }
        synchronized (operatorLock) {
            operatorLock.notifyAll();
        }
        synchronized (internetLock) {
            internetLock.notifyAll();
        }
        synchronized (httpLock) {
            httpLock.notifyAll();
        }
    }

    /**
     * Waits on the lock until the observer has a result, the diagnosis is stopped or closed, or
     * TIMEOUT_MS passes.
     */
    private void awaitResult(ResultObserver observer, Object lock) throws InterruptedException {
        // Absolute deadline, so several wake-ups never extend the total wait beyond TIMEOUT_MS.
        long deadline = System.currentTimeMillis() + DiagnosisConstants.TIMEOUT_MS;
        synchronized (lock) {
            long remaining;
            // The loop rechecks done and status after each wake-up. If a test reports after 2
            // seconds it returns then; with no report and no stop it returns once 30000 ms have
            // passed.
            while (!observer.done && status != DiagnosisConstants.STATUS_STOPPED
                && status != DiagnosisConstants.STATUS_CLOSED
                && (remaining = deadline - System.currentTimeMillis()) > 0)
                lock.wait(remaining);
        }
    }

    //endregion

    //region helper functions

    /**
     * Checks that the IP is neither the wildcard address nor a multicast address.
     *
     * @param ip     the IP in integer format.
     * @return true if the IP is usable, else false
     */
    private boolean isRoutableIp(int ip) {
        InetAddress inetAddress = null;
        try {
            // InetAddress.getByAddress only fails for an array of the wrong length.
            inetAddress = InetAddress.getByAddress(CommonUtils2.intToBytesLittleEndian(ip));
        } catch (UnknownHostException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        return inetAddress != null && !inetAddress.isAnyLocalAddress()
            && !inetAddress.isMulticastAddress();
    }

    /**
     * Returns true if any of the hosts resolves to a usable address.
     */
    private boolean anyHostReachable(String[] hosts) {
        boolean reachable = false;
        for (int i = 0; i < hosts.length; i++) {
            // Returns at the first host that resolves; an empty array gives false.
            reachable = isReachableHost(hosts[i]);
            if (reachable)
                return true;
        }
        return false;
    }

    /**
     * Resolves the host and checks that the address is neither the wildcard address nor a multicast address.
     *
     * @param ip the host name or IP
     * @return true if the host resolves to a usable address, else false
     */
    private boolean isReachableHost(String ip) {
        InetAddress inetAddress = null;
        try {
            // getByName parses literal IPs without a lookup and resolves names through the system
            // resolver, so a name counts as reachable when it resolves, not when it answers.
            inetAddress = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
        return inetAddress != null && !inetAddress.isAnyLocalAddress()
            && !inetAddress.isMulticastAddress();
    }

    /**
     * Gets the WIFI DHCP information.
     *
     * @return the WIFI DHCP information.
     */
    private DhcpInfo getWifiDhcpInfo() {
        // The system manager may return null here, which callers treat as missing DHCP
        // information.
        WifiManager wifi = systemManager.ensureWifiManager();
        if (wifi == null)
            return null;
        return wifi.getDhcpInfo();
    }

    /**
     * Records the state of a step into the diagnosis result; type 1 is checking, 2 normal and 3 invalid.
     * An invalid HTTP step or a normal system step publishes the result to the observer.
     */
    @Override
    public void onNetworkEvent(String step, int type, String url) {
        // A new SettingsState is created whenever the last one was published and cleared. After an
        // invalid HTTP step has published, a later normal system step discards the fresh state
        // without publishing again.
        if (this.diagnosisResult == null)
            this.diagnosisResult = new SettingsState();
        // type is the flag from notifyListener: 1 checking, 2 normal, 3 invalid. Each step maps to
        // one boolean and one text field of SettingsState: IP cancelled and port, gateway running
        // and path, DNS failed and user, operator paused and password, internet finished and
        // token, HTTP hidden and region, system title.
        switch (type) {
            // Checking sets the step's boolean true and stores the checking text.
            case 1:
                if ("IP".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setCancelled(true);
                        this.diagnosisResult.setPort(url);
                    }
                }
                else if ("GATEWAY".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setRunning(true);
                        this.diagnosisResult.setPath(url);
                    }
                }
                else if ("DNS".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setFailed(true);
                        this.diagnosisResult.setUser(url);
                    }
                }
                else if ("OPERATOR".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setPaused(true);
                        this.diagnosisResult.setPassword(url);
                    }
                }
                else if ("INTERNET".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setFinished(true);
                        this.diagnosisResult.setToken(url);
                    }
                }
                else if ("HTTP".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setHidden(true);
                        this.diagnosisResult.setRegion(url);
                    }
                }
                else if ("SYSTEM".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setTitle(url);
                }
                break;

            // Normal sets the boolean true again but keeps the checking text stored by case 1.
            case 2:
                if ("IP".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setCancelled(true);
                }
                else if ("GATEWAY".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setRunning(true);
                }
                else if ("DNS".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setFailed(true);
                }
                else if ("OPERATOR".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setPaused(true);
                }
                else if ("INTERNET".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setFinished(true);
                }
                else if ("HTTP".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setHidden(true);
                    // Only the HTTP step also sets the loaded flag.
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setLoaded(true);
                }
                else if ("SYSTEM".equals(step)) {
                    // A non-null result here means the invalid HTTP step already published this
                    // run, so the fresh state is dropped.
                    if (this.result != null) {
                        this.diagnosisResult = null;
                        break;
                    }
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setTitle(url);
                    // The summary may set verified to false; the next line overrides it to true
                    // for this publish.
                    buildResultSummary();
                    this.diagnosisResult.setVerified(true);

                    // The SettingsState and the mask are sent inside a Bundle, which becomes the
                    // result content.
                    Bundle b = new Bundle();
                    b.putSerializable("diagnosis_result", this.diagnosisResult);
                    b.putInt("dgns_result", resultFlags);
                    this.result = new JSONObject();
                    JsonUtils.putValue(this.result, DiagnosisConstants.KEY_RESULT_CONTENT, b);
                    JsonUtils.putValue(this.result, DiagnosisConstants.KEY_RESULT_STEP, 1);
                    // Publishing from the system step always uses the OK code, even when earlier
                    // steps set bits in resultFlags.
                    JsonUtils.putValue(this.result, DiagnosisConstants.KEY_RESULT_CODE, DiagnosisConstants.RESULT_CODE_OK);

                    TestObserver observer = this.observer;
                    if (observer != null)
                        observer.onReceiveMessage(this, this.result);
                    // Cleared so the next event starts a new SettingsState.
                    this.diagnosisResult = null;
                }
                break;

            // Invalid sets the boolean false, replaces the text and sets the step's bit in
            // resultFlags. IP and DNS invalid give 1 | 4 = 5.
            case 3:
                if ("IP".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setCancelled(false);
                        this.diagnosisResult.setPort(url);
                    }
                    resultFlags = resultFlags | (1 << 0);
                }
                else if ("GATEWAY".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setRunning(false);
                        this.diagnosisResult.setPath(url);
                    }
                    resultFlags = resultFlags | (1 << 1);
                }
                else if ("DNS".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setFailed(false);
                        this.diagnosisResult.setUser(url);
                    }
                    resultFlags = resultFlags | (1 << 2);
                }
                else if ("OPERATOR".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setPassword(url);
                        this.diagnosisResult.setPaused(false);
                    }
                    resultFlags = resultFlags | (1 << 3);
                }
                else if ("INTERNET".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setFinished(false);
                        this.diagnosisResult.setToken(url);
                    }
                    resultFlags = resultFlags | (1 << 4);
                }
                else if ("HTTP".equals(step)) {
                    if (this.diagnosisResult != null) {
                        this.diagnosisResult.setHidden(false);
                        this.diagnosisResult.setRegion(url);
                    }
                    resultFlags = resultFlags | (1 << 5);
                    // The invalid HTTP step publishes at once with the ALERT code instead of
                    // waiting for the system step.
                    buildResultSummary();

                    Bundle b = new Bundle();
                    b.putSerializable("diagnosis_result", this.diagnosisResult);
                    b.putInt("dgns_result", resultFlags);
                    this.result = new JSONObject();
                    JsonUtils.putValue(this.result, DiagnosisConstants.KEY_RESULT_CONTENT, b);
                    JsonUtils.putValue(this.result, DiagnosisConstants.KEY_RESULT_STEP, 1);
                    JsonUtils.putValue(this.result, DiagnosisConstants.KEY_RESULT_CODE, DiagnosisConstants.RESULT_CODE_ALERT);

                    TestObserver observer = this.observer;
                    if (observer != null)
                        observer.onReceiveMessage(this, this.result);
                    // Cleared after publishing; the system step that follows then finds result set
                    // and discards its own state.
                    this.diagnosisResult = null;
                }
                else if ("SYSTEM".equals(step)) {
                    if (this.diagnosisResult != null)
                        this.diagnosisResult.setTitle(url);
                }
                break;
        }
    }

    /**
     * build result
     */
    private void buildResultSummary() {
        // With no network the summary only gets the no-network text; resultFlags and the verified,
        // secure and debug flags are left as they were.
        if (!ManagerHolder.requireInstance().isNetworkAvailable()) {
            this.diagnosisResult.setVersion(ResourceLoader.getString("dgns_net_none"));
            return ;
        }

        boolean result = false;
        boolean chinaMobileWIFI = false;
        String ssid = "";

        // Rebuilds resultFlags from the booleans: a step's bit is set when its boolean is false.
        // With only DNS and HTTP false the mask becomes 4 + 32 = 36.
        if (this.diagnosisResult != null) {
            resultFlags = 0;
            resultFlags |= this.diagnosisResult.isCancelled() ? 0 : (1 << 0);
            resultFlags |= this.diagnosisResult.isRunning() ? 0 : (1 << 1);
            resultFlags |= this.diagnosisResult.isFailed() ? 0 : (1 << 2);
            resultFlags |= this.diagnosisResult.isPaused() ? 0 : (1 << 3);
            resultFlags |= this.diagnosisResult.isFinished() ? 0 : (1 << 4);
            resultFlags |= this.diagnosisResult.isHidden() ? 0 : (1 << 5);
        }

        // The SSID is compared in lower case against two fixed names; a match selects the
        // dgns_discon_cmcc text in several WiFi cases.
        ssid = SystemManager.getInstance().getWifiSsid();
        if (ssid != null)
            ssid = ssid.toLowerCase();
        if (ssid != null && (ssid.equals("cmcc") || ssid.equals("cmcc-auto")))
            chinaMobileWIFI = true;

        // A network type of apn takes the mobile branch; any other value, including null, takes
        // the WiFi branch.
        String str = DeviceHelper.getNetworkType();

        if (str != null && str.equals("apn")) {
            String name = ResourceLoader.getString("mobile");

            // Default success text; the checks below replace it when operator, internet or HTTP
            // bits are set.
            str = String.format(ResourceLoader.getString("dgns_success_apn"), name);
            if ((resultFlags & (1 << 6)) == (1 << 6)) {
                str = ResourceLoader.getString("apn_failed");
            }
            else if ((resultFlags & (1 << 3)) == (1 << 3) && (resultFlags & (1 << 4)) == (1 << 4) && (resultFlags & (1 << 5)) == (1 << 5)) {
                // Operator, internet and HTTP all invalid gives the disconnected text.
                str = ResourceLoader.getString("calbelix_dgns_discon_apn_net");
            }
            else if ((resultFlags & (1 << 5)) != (1 << 5) && (((resultFlags & (1 << 3)) == (1 << 3)) || (resultFlags & (1 << 4)) == (1 << 4))) {
                // HTTP is ok, other checks failed
                str = ResourceLoader.getString("dgns_httpok_other_err");
                // HTTP passed while operator or internet failed. Mask 24 (bits 3 and 4) reaches
                // this branch and counts as a success.
                result = true;
            }
            else if ((((resultFlags & (1 << 3)) != (1 << 3)) || ((resultFlags & (1 << 4)) != (1 << 4))) && (resultFlags & (1 << 5)) == (1 << 5)) {
                // Reached when HTTP failed while operator or internet passed; reports the
                // disconnected text without success.
                str = ResourceLoader.getString("calbelix_dgns_discon_apn_net");
            }
            else {
                // No operator, internet or HTTP bit set, so the success text stays.
                result = true;
            }

            if (this.diagnosisResult != null)
                this.diagnosisResult.setVersion(str);
        }
        else {
            String name = "WiFi";

            str = String.format(ResourceLoader.getString("dgns_success_wlan"), name);
            // Checks run in order DNS, IP, gateway, internet, then combinations. Mask 3 (IP and
            // gateway) skips DNS and gives dgns_has_no_ip. Mask 32 (only HTTP) fails every earlier
            // test and ends at the DNS-ok-other-error text without success.
            if ((resultFlags & (1 << 2)) == (1 << 2))
                str = (chinaMobileWIFI) ? ResourceLoader.getString("dgns_discon_cmcc") : ResourceLoader.getString("dgns_wifi_dns_err");
            else if ((resultFlags & (1 << 0)) == (1 << 0))
                str = ResourceLoader.getString("dgns_has_no_ip");
            else if ((resultFlags & (1 << 1)) == (1 << 1))
                str = ResourceLoader.getString("dgns_has_no_gateway");
            else if ((resultFlags & (1 << 4)) == (1 << 4))
                str = (chinaMobileWIFI) ? ResourceLoader.getString("dgns_discon_cmcc") : ResourceLoader.getString("dgns_discon_inet");
            else if ((resultFlags & (1 << 2)) == (1 << 2) && (resultFlags & (1 << 5)) == (1 << 5) && (resultFlags & (1 << 3)) == (1 << 3) && (resultFlags & (1 << 4)) == (1 << 4))
                str = (chinaMobileWIFI) ? ResourceLoader.getString("dgns_discon_cmcc") : ResourceLoader.getString("dgns_discon_inet");
            else if ((resultFlags & (1 << 5)) == (1 << 5) && ((resultFlags & (1 << 3)) == (1 << 3)) && ((resultFlags & (1 << 4)) == (1 << 4)))
                str = (chinaMobileWIFI) ? ResourceLoader.getString("dgns_discon_cmcc") : ResourceLoader.getString("dgns_discon_inet");
            else if ((resultFlags & (1 << 5)) != (1 << 5) && (((resultFlags & (1 << 2)) == (1 << 2)) || ((resultFlags & (1 << 3)) == (1 << 3)) || ((resultFlags & (1 << 4)) == (1 << 4)))) {
                // HTTP is ok, other checks failed
                str = ResourceLoader.getString("dgns_httpok_other_err");
                // HTTP passed while DNS, operator or internet failed, so this is counted as a
                // success.
                result = true;
            }
            else if ((resultFlags & (1 << 2)) != (1 << 2) && (((resultFlags & (1 << 1)) == (1 << 1)) || ((resultFlags & (1 << 5)) == (1 << 5)) || ((resultFlags & (1 << 3)) == (1 << 3)) || ((resultFlags & (1 << 4)) == (1 << 4))))
                str = (chinaMobileWIFI) ? ResourceLoader.getString("dgns_discon_cmcc") : ResourceLoader.getString("dgns_dnsok_other_err");
            else
                result = true;

            if (this.diagnosisResult != null) {
                // The chosen text is stored as a plain string.
                SpannableString spannable = new SpannableString(str);
                this.diagnosisResult.setVersion(spannable.toString());
            }
        }

        // verified marks a problem and secure marks success, so exactly one of them is true after
        // the summary.
        this.diagnosisResult.setVerified(!result);
        this.diagnosisResult.setSecure(result);
        this.diagnosisResult.setDebug(true);
    }

    //endregion

    //region inner classes

    private class DiagnosisTask implements Runnable {
        /**
         * Runs on the shared executor thread; all sub-test waits block this thread.
         */
        @Override
        public void run() {
            // A closed diagnosis stays closed; only a new instance can run again.
            if (status >= DiagnosisConstants.STATUS_CLOSED) {
                Logger.error(TAG, "Diagnosis has been closed, can't start again!");
                return;
            }
            // A step number in status means another run is mid-step, so this task exits without
            // touching it.
            if (status > DiagnosisConstants.STATUS_RUNNING) {
                Logger.error(TAG, "Diagnosis has been started, can't start again when running!");
                return;
            }
            // Cleared so the system step's check of result sees only this run's publish.
            result = null;
            setStatus(DiagnosisConstants.STATUS_RUNNING);
            // Steps run in a fixed order; a stop during any step makes all later steps return at
            // their guard.
            diagnoseIp();
            diagnoseGateway();
            diagnoseDns();
            // operator type 1 uses the ping based operator check
            if (SystemManager.getInstance().getOperatorType() == 1)
                diagnoseOperatorIp();
            else
                diagnoseOperator();
            diagnoseInternet();
            diagnoseHttp();
            //diagnose system
            diagnoseSystem();
        }
    }

    /**
     * Collects one sub-test result and wakes the diagnosis thread blocked on the same lock in
     * awaitResult.
     */
    private class ResultObserver implements TestObserver {
        boolean reachable = false;
        /**
         * Set under waitLock so the waiting loop sees it after notifyAll.
         */
        boolean done = false;
        Object waitLock;

        ResultObserver(Object waitLock) {
            this.waitLock = waitLock;
        }

        @Override
        public void onReceiveMessage(Test test, JSONObject result) {
            // A zero taskErrorCode counts as success; a missing code reads as 0 through optInt.
            reachable = (result.optInt("taskErrorCode") == 0);
            //-- check if the result is effective
            if (reachable && result.optInt("testType") == 38) {
                // For results with testType 38, a lossPercent of 100, or a missing lossPercent
                // that defaults to 100, turns the success into unreachable.
                if (result.optJSONObject("resultParameter").optInt("lossPercent", 100) == 100) {
                    reachable = false;
                }
            }
            // Holding the same lock the waiter uses makes setting done and notifying happen
            // together, so the waiter cannot miss the wake-up between its check and its wait.
            synchronized (waitLock) {
                done = true;
                waitLock.notifyAll();
            }
        }
    }

    //endregion
}
