/*
 * Runs one network test at a time (ping, DNS, trace route or HTTP), turns its JSON result into
 * display records and a text summary, uploads a stats report, and can write saved results to
 * files. Each public call posts a numbered message to the executor handler, and handleMessage2
 * runs it there: 0 builds the site and item config, 1 stores the test settings and starts a test,
 * 2 closes tests, 4 handles a result that onReceiveMessage posted, and 6 exports queued results.
 * testType, targets and params are set by message 1 and read again when message 4 arrives, so a
 * result is always interpreted under the most recent start. handleResult edits in place the item
 * lists found in params under the same keys that saveConfig publishes.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.common.TrafficResultInfo;
import com.calbelix.common2.NetConstants;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.aaa.IAAAUserInfoProcessor;
import com.calbelix.mobileiq.app.contract.MapModel;
import com.calbelix.mobileiq.bean.ResultRecord;
import com.calbelix.mobileiq.constants.NetworkTestKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.ndk.test.DnsTest;
import com.calbelix.ndk.test.HttpTest;
import com.calbelix.ndk.test.PingTest;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.test.TraceTest;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the observer of every test it starts, so finished tests report back through
 * onReceiveMessage.
 */
public class ProfessionalTestModel extends BasicModel implements MapModel, NetworkTestKeys, Test.TestObserver {
    private String logTag = "ProfessionalTestModel";
    /**
     * One live test of each kind at most; closeTests closes each one and sets its field back to
     * null.
     */
    private HttpTest httpTest;

    /**
     * Set from startTest's message. handleResult reads the item lists for the current test type
     * from here and edits them in place.
     */
    private Map<String, Object> params = null;

    /**
     * Test type: 1 ping, 5 dns, 10 trace route, 11 http.
     */
    private int testType = -1;
    /**
     * Test destination; for dns tests "domain,dnsServer".
     */
    private String targets;
    /**
     * Is processing a test task.
     */
    private boolean testing = false;

    /**
     * Runs on the executor thread, one message at a time; message codes other than 0, 1, 2, 4 and
     * 6 are ignored.
     */
    @Override protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 0:
                saveConfig();
                break;
            case 1:
                // The array order (type, target, params) must match the order startTest packs it
                // in, or the casts below fail.
                Object[] args = (Object[]) msg.obj;
                testType = (Integer) args[0];
                targets = (String) args[1];
                params = (Map<String, Object>) args[2];
                runTest();
                break;
            case 2:
                resetTest();
                break;
            case 4:
                handleResult((JSONObject) msg.obj);
                break;
            case 6:
                exportAll((Map<String, Queue<String>>) msg.obj);
                break;
        }
    }

    /**
     * The result is not returned here; it comes back later through onComplete(0, ...) from
     * saveConfig.
     */
    @Override public void loadConfig() {
        getExecutorHandler().sendEmptyMessage(0);
    }

    /**
     * The values travel with message 1 and are stored on the executor thread, so runTest sees this
     * call's type, target and params.
     */
    @Override public void startTest(int type, String ip, Map<String, Object> params) {
        Message.obtain(getExecutorHandler(), 1, new Object[]{type, ip, params}).sendToTarget();
    }

    /**
     * Queued behind any pending start, so a stop sent after startTest closes the test that start
     * created.
     */
    @Override public void stop() {
        getExecutorHandler().sendEmptyMessage(2);
    }

    /**
     * The queues in the map are drained by exportQueue on the executor thread, and the combined
     * text arrives through onComplete(6, ...).
     */
    @Override public void exportResults(Map<String, Queue<String>> results) {
        Message.obtain(getExecutorHandler(), 6, results).sendToTarget();
    }

    /**
     * Format values of main items from the result parameters.
     * @return true if items parsed success.
     * @throws JSONException if json structure parse failed.
     */
    private boolean formatValues(JSONObject results, List<ResultRecord> items) throws JSONException {
        // Only main records (retryCount 2) with a name are formatted. A key missing from results
        // keeps value at -1, and any negative value leaves the record's detail unchanged (for a
        // fresh record, "-"). Returns true whenever both arguments are non-null.
        if (results == null || items == null) return false;
        for (ResultRecord item : items) {
            String key = item.name;
            // The error-code record from createErrorItem has retryCount 2 but no name, so it is
            // skipped here and filled by fillErrorCode instead.
            if (item.retryCount != 2 || key == null) continue;
            long value = -1;
            if (results.has(key)) value = results.getLong(key);
            if (value >= 0) item.detail = CommonUtils2.formatByIndex(value, item.name);
        }
        return true;
    }

    private void fillErrorCode(JSONObject results, List<ResultRecord> items) throws JSONException {
        if (results == null || items == null) return;
        // Read from the object passed in, which handleResult sets to the whole result JSON; getInt
        // throws if taskErrorCode is missing, which ends handleResult before the report and the
        // callback.
        final int errorCode = results.getInt("taskErrorCode");
        for (ResultRecord item : items) {
            // The error record is found by its label, the same resource text createErrorItem
            // assigns; only the first match is filled.
            if (ResourceLoader.getString("task_error_code").equals(item.label)) {
                // Code 0 shows the "none" text; any other code is looked up in the language pack,
                // e.g. code 3 becomes the key "Lang.Error.3".
                item.detail = errorCode != 0 ? LanguagePack.getInstance().getText(
                        String.format("Lang.Error.%d", errorCode)) : ResourceLoader.getString("none");
                break;
            }
        }
    }

    /**
     * Fills the records for the current test type, reports the result, then sends update 5 with
     * the type, the summary text and the full JSON. Any JSONException is logged and skips the
     * report and the callback, but testing is cleared either way.
     */
    private void handleResult(JSONObject json) {
        try {
            JSONObject results = json.getJSONObject("resultParameter");
            if (testType == 11) {
                // Added to resultParameter before formatValues runs, so a main record named
                // meanQuality can be formatted from it; any of the five metrics that is missing
                // counts as 0 through optLong.
                results.put("meanQuality", CommonUtils2.qualityScoreFromMetrics(100.0, results.optLong("resolveTime"),
                        results.optLong("connectTime"), results.optLong("firstByteTime"), results.optLong("downloadTime"), results.optLong("throughput")));
            }
            // An unknown testType leaves items null; each helper then returns early, and
            // buildResultText gives "".
            List<ResultRecord> items = null;
            switch (testType) {
                case 11:
                    items = (List<ResultRecord>) params.get("key_http_test_items");
                    break;
                case 10:
                    items = (List<ResultRecord>) params.get("key_trace_test_items");
                    break;
                case 1:
                    items = (List<ResultRecord>) params.get("key_ping_test_items");
                    break;
                case 5:
                    items = (List<ResultRecord>) params.get("key_dns_test_items");
                    break;
            }

            formatValues(results, items);
            // Trace results vary in hop count, so the hop records are rebuilt from resultSubData
            // on every result.
            if (testType == 10) fillTraceSubItems(json, items);
            if (testType == 5) {
                // Stores the first resolved address as hostIpv4 in resultParameter, which
                // reportResult later falls back to.
                fillHostIpv4(json);
                fillItems(json, items);
            }

            fillErrorCode(json, items);
            // reportResult adds fields to resultParameter (dnsServerIp for DNS, resultSubData for
            // all), and since json.toString() runs afterwards, the origin string sent to the
            // callback includes them.
            reportResult(json);

            Bundle data = new Bundle();
            data.putInt("key_test_type", testType);
            data.putString("key_test_result", buildResultText(items));
            data.putString("key_test_result_origin", json.toString());
            getCallback().onUpdate(5, data);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(logTag, "Parser results json failed, " + e.getMessage());
        }
        testing = false;
    }

    private void fillHostIpv4(JSONObject json) throws JSONException {
        // Writes into the resultParameter object itself, so the added hostIpv4 is visible through
        // json afterwards.
        JSONObject parameter = json.optJSONObject("resultParameter");
        JSONArray subData = json.optJSONArray("resultSubData");

        if (parameter != null) {
            if (subData != null && subData.length() > 0) {
                JSONObject sub = subData.optJSONObject(0);
                String host = sub.optString("hostIp", "0.0.0.0");
                String[] ips = host.split(",");
                parameter.put("hostIpv4", CommonUtils2.ipToInt(ips[0]));
            }
        }
    }

    /**
     * Fill dns parameter items
     * @return true if parse items success.
     */
    private boolean fillItems(final JSONObject results, List<ResultRecord> items) throws JSONException {
        // Reads only the first entry of resultSubData for string values and resultParameter for
        // numeric ones; getJSONArray and getJSONObject throw if either is missing.
        if (results == null || items == null) return false;
        final JSONArray subData = results.getJSONArray("resultSubData");
        JSONObject parameter = results.getJSONObject("resultParameter");

        JSONObject sub = subData.optJSONObject(0);
        if (sub == null) return false;

        // For each name configured in dns_indexes, keeps the first record with that name and
        // removes later ones in place; j only advances when nothing was removed at that position.
        String[] indexes = ResourceLoader.getString("dns_indexes").split(",");
        for (int i = 0; i < indexes.length; i++) {
            String index = indexes[i];
            if (index == null) continue;
            boolean exists = false;
            for (int j = 0; j < items.size(); ) {
                ResultRecord tmp = items.get(j);
                if (index.trim().equals(tmp.name)) {
                    if (exists) {
                        items.remove(j);
                        continue;
                    }
                    exists = true;
                }
                j++;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            ResultRecord item = items.get(i);
            // The resolveIp record takes its value from the hostIp field of the result.
            String name = "resolveIp".equals(item.name) ? "hostIp" : item.name;
            if (name == null) continue;
            if ("dnsIp".equals(name)) {
                // Shows the DNS server, the second part of a "domain,dnsServer" target.
                item.detail = targets.split(",")[1];
                continue;
            }
            JSONObject index = TrafficResultInfo.getInstance().getIndex(item.name);
            String value = "";
            long longVal = -1;
            // The label is rebuilt from the name on every run, so the " 1" suffix added below for
            // multiple addresses does not pile up when the same list is filled again.
            item.label = CommonUtils2.formatByIndex(longVal, item.name);
            // With no index metadata, or a "str" dataType, the value is read as text from the sub
            // entry; otherwise it is a number from resultParameter, and a missing or negative one
            // leaves value as "".
            if (index == null) value = sub.optString(name);
            else {
                String dataType = "";
                if (index.has("dataType")) dataType = index.getString("dataType");
                if (dataType.equals("str")) value = sub.optString(name);
                else {
                    if (parameter.has(name)) longVal = parameter.getLong(name);
                    if (longVal >= 0) value = CommonUtils2.formatByIndex(longVal, item.name);
                }
            }
            // Several addresses are split over several records. For "a,b,c" the record keeps "a"
            // with label "<label> 1", and copies labelled "<label> 2" and "<label> 3" hold "b" and
            // "c", each inserted before the last two records of the list.
            if ("hostIp".equals(name) && value.contains(",")) {
                String[] values = value.split(",");
                item.detail = values[0];
                for (int j = 1; j < values.length; j++) {
                    ResultRecord tmp = item.copy();
                    tmp.detail = values[j];
                    tmp.label = item.label + " " + String.valueOf((j + 1));
                    items.add(items.size() - 2, tmp);
                    i++;
                }

                item.label = item.label + " 1";
            } else item.detail = value;
        }

        return true;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. Main records (retryCount 2) come before
     * sub records (retryCount 1); Collections.sort is stable, so the configured order holds within
     * each group. A type header is written once, just before the first sub record.
     */
    private String buildResultText(List<ResultRecord> items) {
        if (items == null) return "";
        List<ResultRecord> copyItems = new ArrayList<>();
        copyItems.addAll(items);
        final Comparator<ResultRecord> comparator = new Comparator<ResultRecord>() {
            public int compare(ResultRecord o1, ResultRecord o2) {
                return o2.retryCount - o1.retryCount;
            }
        };
        Collections.sort(copyItems, comparator);

        StringBuilder builder = new StringBuilder();
        boolean typeAdded = false;
        for (ResultRecord item : copyItems) {
            if (item.retryCount == 1 && !typeAdded) {
                builder.append("\n" + ResourceLoader.getString(item.getTypeKey()) + ":" + "\n");
                typeAdded = true;
            }

            builder.append(item.toString());
        }

        return builder.toString();
    }

    /**
     * Drops every sub record from an earlier result, then appends one fresh set of sub records per
     * hop in resultSubData. Main records, including the error record, stay in place.
     */
    private void fillTraceSubItems(JSONObject json, List<ResultRecord> items) throws JSONException {
        if (json == null || items == null) return;
        final JSONArray subData = json.getJSONArray("resultSubData");
        JSONObject parameter = json.getJSONObject("resultParameter");
        for (int i = 0; i < items.size(); ) {
            if (items.get(i).retryCount == 1) {
                items.remove(i);
                continue;
            }
            i++;
        }

        for (int i = 0; i < subData.length(); i++) {
            JSONObject sub = subData.getJSONObject(i);
            // No error record here: the trace list already carries the single one added by
            // fillTraceSubItems' caller config.
            List<ResultRecord> subItems = loadTestItems("tracert_sub_indexes", 1, false);
            for (int j = 0; j < subItems.size(); ) {
                ResultRecord item = subItems.get(j);
                // A field the hop does not report is dropped for that hop rather than shown empty.
                if (!sub.has(item.name)) {
                    subItems.remove(j);
                    continue;
                }

                JSONObject index = TrafficResultInfo.getInstance().getIndex(item.name);
                String value = "";
                if (index == null) value = sub.getString(item.name);
                else {
                    String dataType = "";
                    if (index.has("dataType")) dataType = index.getString("dataType");
                    if (dataType.equals("str")) value = sub.getString(item.name);
                    else {
                        long longVal = -1;
                        if (sub.has(item.name)) longVal = sub.getLong(item.name);
                        if (longVal >= 0) value = CommonUtils2.formatByIndex(longVal, item.name);
                    }
                }

                // Hops are numbered from 1, so the first hop's records are labelled "<label> 1".
                item.label = String.format("%s %d", item.label, (i + 1));
                // A field that is present but yields no text, such as a negative number, is shown
                // as "*".
                if (TextUtils.isEmpty(value)) value = "*";
                item.detail = value;
                j++;
            }

            items.addAll(subItems);
        }
    }

    /**
     * Builds the upload from the stats JSON merged with resultParameter, plus the destination name
     * and addresses and the AAA info, wrapped with the application and test type. For DNS, destIps
     * joins every non-empty hostIp of the sub entries with commas.
     */
    private void reportResult(JSONObject json) throws JSONException {
        JSONObject parameter = json.getJSONObject("resultParameter");
        String destIps = null;
        if (testType == 5) {
            parameter.put("dnsServerIp", targets.split(",")[1]);
            JSONArray array = json.optJSONArray("resultSubData");
            if (!JsonUtils.isEmptyArray(array)) {
                boolean first = true;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject sub = array.optJSONObject(i);
                    if (sub == null) continue;
                    String ip = sub.optString("hostIp");
                    if (TextUtils.isEmpty(ip)) continue;
                    if (first) {
                        first = false;
                    } else builder.append(",");
                    builder.append(ip);
                }

                destIps = builder.toString();
            }
        }

        // Used for non-DNS tests, or when no sub entry had a hostIp; optInt gives 0 if hostIpv4 is
        // absent, and intToIp decides the text for that.
        if (TextUtils.isEmpty(destIps)) destIps = CommonUtils2.intToIp(parameter.optInt("hostIpv4"));

        if (TextUtils.isEmpty(destIps)) destIps = "";
        // destName is the part of targets before the first comma (the domain for DNS); destIp is
        // the first of the collected addresses.
        String destName = targets.split(",")[0];
        String destIp = destIps.split(",")[0];
        JSONObject result = SystemManager.getInstance().buildStatsJson();
        JSONObject uploadInfo = new JSONObject();
        uploadInfo.put("applicationType", NetConstants.appType);
        uploadInfo.put("testType", testType);
        uploadInfo.put("destName", destName);
        uploadInfo.put("destIp", destIp);
        // org.json stores the object itself, so the fields merged into result below are part of
        // the upload sent at the end.
        uploadInfo.put("result", result);
        
        JsonUtils.putValue(result, "destNames", destName);
        JsonUtils.putValue(result, "destIps", destIps);
        // The sub data is copied into parameter before the merge, so it reaches the uploaded
        // result.
        JsonUtils.putValue(parameter, "resultSubData", json.optJSONArray("resultSubData"));
        JsonUtils.mergeInto(result, parameter);
        IAAAUserInfoProcessor.Stub.asInterface().fillAAAInfoTo(result,
                (JSONObject) ManagerHolder.requireInstance().getServerSession().getConfig("runtime_config_aaa_info", (Object) null));
        ManagerHolder.requireInstance().uploadJson(uploadInfo, null);
    }

    /**
     * Any running test is closed first, so only one test runs. timeOut stays 0 for an unknown type
     * or a test that could not be created, and the callback still receives update 3 with that
     * value.
     */
    private void runTest() {
        if (testing) resetTest();

        int timeOut = 0;
        switch (testType) {
            case 11:
                timeOut = startHttpTest();
                break;
            case 10:
                timeOut = startTraceTest();
                break;
            case 1:
                timeOut = startPingTest();
                break;
            case 5:
                timeOut = startDnsTest();
                break;
        }

        ManagerHolder.requireInstance().sendReport(8);
        testing = true;
        Bundle data = new Bundle();
        data.putLong("key_test_time_out", timeOut);
        getCallback().onUpdate(3, data);
    }

    /**
     * Each start method follows the same steps: build, register this model as observer, start, and
     * return the duration cast to int. A null build returns 0 and leaves the field unchanged. The
     * HTTP test takes the target only, with no server test parameter.
     */
    private int startHttpTest() {
        HttpTest.Builder builder = new HttpTest.Builder();
        builder.setDestNodeIp(targets);
        HttpTest test = builder.build();
        if (test == null) {
            Logger.error(logTag, "Can't create http test!");
            return 0;
        }

        httpTest = test;
        httpTest.registerObserver(this);
        httpTest.start();
        return (int) httpTest.getDuration();
    }

    private TraceTest traceTest;

    private int startTraceTest() {
        TraceTest.Builder builder = new TraceTest.Builder();
        builder.setTestParameter(getTestParameter());
        builder.setDestNodeIp(targets);
        TraceTest test = builder.build();
        if (test == null) {
            Logger.error(logTag, "Can't create trace test!");
            return 0;
        }

        traceTest = test;
        traceTest.registerObserver(this);
        traceTest.start();
        return (int) traceTest.getDuration();
    }

    private PingTest pingTest;
    private int startPingTest() {
        PingTest.Builder builder = new PingTest.Builder();
        builder.setTestParameter(getTestParameter());
        builder.setDestNodeIp(targets);
        PingTest test = builder.build();
        if (test == null) {
            Logger.error(logTag, "Can't create icmp ping test!");
            return 0;
        }

        pingTest = test;
        pingTest.registerObserver(this);
        pingTest.start();
        return (int) pingTest.getDuration();
    }

    private DnsTest dnsTest;

    /**
     * targets must be "domain,dnsServer"; with fewer than two parts no test is built and 0 is
     * returned.
     */
    private int startDnsTest() {
        DnsTest.Builder builder = new DnsTest.Builder();
        builder.setTestParameter(getTestParameter());
        String[] ips = targets.split(",");
        if (ips.length < 2) {
            Logger.error(logTag, "Can't create dns test, parameter error!");
            return 0;
        }

        builder.setDnsServerIp(ips[1]).setTestDomain(ips[0]);
        DnsTest test = builder.build();
        if (test == null) {
            Logger.error(logTag, "Can't create dns test!");
            return 0;
        }

        dnsTest = test;
        dnsTest.registerObserver(this);
        dnsTest.start();
        return (int) dnsTest.getDuration();
    }

    /**
     * Returns the networktest section of the server hello for mobileIq; optJSONObject gives null
     * when that section is absent.
     */
    private JSONObject getTestParameter() {
        JSONObject manageObj = ManagerHolder.requireInstance().getServerSession().getServerHello("mobileIq");
        return manageObj.optJSONObject("networktest");
    }

    /**
     * Clears the flag before closing, so a later result handled after this still leaves testing
     * false.
     */
    private void resetTest() {
        testing = false;
        closeTests();
    }

    private void closeTests() {
        if (httpTest != null) {
            httpTest.close();
            httpTest = null;
        }

        if (traceTest != null) {
            traceTest.close();
            traceTest = null;
        }

        if (pingTest != null) {
            pingTest.close();
            pingTest = null;
        }

        if (dnsTest != null) {
            dnsTest.close();
            dnsTest = null;
        }
    }

    /**
     * Publishes the site maps and the item lists in one HashMap through onComplete(0, ...); the
     * lists put here under the test-item keys are the kind handleResult later edits.
     */
    private void saveConfig() {
        HashMap<String, Object> configs = new HashMap<>();
        fillWebSites(configs);
        fillItemMaps(configs);
        Bundle data = new Bundle();
        data.putBoolean("key_on_update_config", true);
        data.putSerializable("key_update_config_content", configs);
        getCallback().onComplete(0, data);
    }

    /**
     * Fill items.
     */
    private HashMap<String, Object> fillItemMaps(HashMap<String, Object> configs) {
        fillHttpItems(configs);
        fillTraceItems(configs);
        fillPingItems(configs);
        fillDnsItems(configs);
        return configs;
    }

    private Map<String, Object> fillPingItems(Map<String, Object> configs) {
        // Main records with the error record last; DNS and HTTP lists are built the same way.
        List<ResultRecord> items = loadTestItems("ping_indexes", 2, true);
        configs.put("key_ping_test_items", items);
        return configs;
    }

    private Map<String, Object> fillDnsItems(Map<String, Object> configs) {
        List<ResultRecord> items = loadTestItems("dns_indexes", 2, true);
        configs.put("key_dns_test_items", items);
        return configs;
    }

    /**
     * Fill trace items.
     */
    private Map<String, Object> fillTraceItems(Map<String, Object> configs) {
        // Main trace records without an error record, then the sub templates with the error record
        // added at the end; after fillTraceSubItems removes the templates, the error record sits
        // before the hop records.
        List<ResultRecord> items = loadTestItems("tracert_indexes", 2, false);
        List<ResultRecord> subItems = loadTestItems("tracert_sub_indexes", 1, true);
        items.addAll(subItems);
        configs.put("key_trace_test_items", items);
        return configs;
    }

    /**
     * Fill http items.
     */
    private Map<String, Object> fillHttpItems(Map<String, Object> configs) {
        List<ResultRecord> items = loadTestItems("http_indexes", 2, true);
        configs.put("key_http_test_items", items);
        return configs;
    }

    /**
     * Grouped with the main records (retryCount 2). Having no name keeps formatValues away from
     * it, and its label is what fillErrorCode matches on.
     */
    private ResultRecord createErrorItem() {
        ResultRecord record = new ResultRecord();
        record.label = ResourceLoader.getString("task_error_code");
        record.retryCount = 2;
        record.sequence = 2;
        record.detail = "-";
        record.type = 1;
        return record;
    }

    /**
     * Load test items by index key.
     * @param key key to {@link ResourceLoader#getString(String)}.
     * @param type item kind, 1 for sub items, 2 for main items.
     * @param addError if add last error code result.
     * @return test items.
     */
    private List<ResultRecord> loadTestItems(String key, int type, boolean addError) {
        // Names come from a comma-separated resource string. Type 1 gives sequence 1 and item type
        // 2; any other type gives sequence 2 and item type 1. Each record starts with detail "-"
        // and a label from formatByIndex(-1, name). An empty resource string still splits to one
        // empty name, so one record with name "" results.
        List<ResultRecord> items = new ArrayList<>();
        String str = ResourceLoader.getString(key);
        String[] values = str.split(",");
        int sequence = 2;
        int itemType = 1;
        if (type == 1) {
            sequence = 1;
            itemType = 2;
        }

        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            ResultRecord item = new ResultRecord();
            item.name = value.trim();
            item.label = CommonUtils2.formatByIndex(-1, item.name);
            item.retryCount = type;
            item.type = itemType;
            item.sequence = sequence;
            item.detail = "-";
            items.add(item);
        }

        if (addError) items.add(createErrorItem());
        return items;
    }

    /**
     * Read web sites from app config, then map to configs.
     * @param configs configs to write sites.
     * @return given configs.
     */
    private Map<String, Object> fillWebSites(Map<String, Object> configs) {
        final JSONObject manageObj = ManagerHolder.requireInstance().getServerSession().getServerHello("mobileIq");
        String httpWebSites = null;
        String pingWebSites = null;
        String traceWebSites = null;
        String dnsTestWebSites = null;
        String dnsWebServers = null;
        // getString throws on any missing key, which ends reading at that key; the site lists
        // after it stay null and fall back to the defaults below.
        if (manageObj.has("professionaltest")) {
            try {
                JSONObject professionalObj = manageObj.getJSONObject("professionaltest");
                String httpTemp = professionalObj.getString("httpWebsites");
                if (!TextUtils.isEmpty(httpTemp)) httpWebSites = httpTemp.trim();
                String pingTemp = professionalObj.getString("pingWebsites");
                if (!TextUtils.isEmpty(pingTemp)) pingWebSites = pingTemp.trim();

                String traceTemp = professionalObj.getString("traceWebsites");
                if (!TextUtils.isEmpty(traceTemp)) traceWebSites = traceTemp.trim();
                String dnsTemp = professionalObj.getString("dnstestWebsites");
                if (!TextUtils.isEmpty(dnsTemp)) dnsTestWebSites = dnsTemp.trim();
                String serversTemp = professionalObj.getString("dnsWebsites");
                if (!TextUtils.isEmpty(serversTemp)) dnsWebServers = serversTemp.trim();
            } catch (JSONException e) {
                Logger.error(logTag, "Get professional test websites failed, " + e.getMessage());
            }
        }

        httpWebSites = TextUtils.isEmpty(httpWebSites) ? ResourceLoader.getString("default_http_test_ips") : httpWebSites;
        pingWebSites = TextUtils.isEmpty(pingWebSites) ? ResourceLoader.getString("default_ping_test_ips") : pingWebSites;
        // Trace and DNS test sites fall back to the same default list as ping.
        traceWebSites = TextUtils.isEmpty(traceWebSites) ? ResourceLoader.getString("default_ping_test_ips") : traceWebSites;
        dnsTestWebSites = TextUtils.isEmpty(dnsTestWebSites) ? ResourceLoader.getString("default_ping_test_ips") : dnsTestWebSites;
        dnsWebServers = TextUtils.isEmpty(dnsWebServers) ? ResourceLoader.getString("default_dns_test_servers") : dnsWebServers;
        configs.put("key_http_web_sites", parseSites(httpWebSites));
        configs.put("key_trace_web_sites", parseSites(traceWebSites));
        configs.put("key_ping_web_sites", parseSites(pingWebSites));
        configs.put("key_dns_web_sites", parseSites(dnsTestWebSites));
        configs.put("key_dns_web_servers", parseSites(dnsWebServers));
        return configs;
    }

    /**
     * Parse website string to tree map.
     * @param str string represent website configs. {@code one.example::1,two.example::2}...
     * @return tree map.
     */
    private Map<String, String> parseSites(String str) {
        // Keys are kept in reverse string order. "one.example::1,two.example::2" gives
        // {two.example=1... no: two.example=2, one.example=1}. Rows without "::" are skipped, a
        // repeated name keeps its last value, and null gives an empty map.
        Map<String, String> map = new TreeMap<>(new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        });
        if (str == null) return map;
        str = str.trim().replaceAll("http://", "");
        String[] rows = str.split(",");
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i].trim();
            String[] cols = row.split("::");
            if (cols.length < 2) continue;
            map.put(cols[0].trim(), cols[1].trim());
        }

        return map;
    }

    /**
     * Writes each queued string to its own file, named by the traffic type and a millisecond
     * timestamp, with a counter added when that name is taken. It returns a header followed by one
     * tab-indented line per written file, or "" for an empty queue. The queue is emptied.
     */
    private String exportQueue(Queue<String> results, String traffic) {
        if (results.isEmpty()) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        StringBuilder builder = new StringBuilder();
        // HTTP is written first by exportAll, so only its section starts without a blank line
        // before its header.
        String prefix = "\n";
        String typeKey = "";
        if ("http".equals(traffic)) {
            typeKey = "http_test";
            prefix = "";
        }
        else if ("tracert".equals(traffic)) typeKey = "tracert_test";
        else if ("ping".equals(traffic)) typeKey = "ping_test";
        else if ("dns".equals(traffic)) typeKey = "dns_test";

        builder.append(prefix).append(ResourceLoader.getString(typeKey))
                .append(ResourceLoader.getString("export_test_result") + "\n");
        while (results != null && !results.isEmpty()) {
            File folder = new File("/sdcard/mobileiq/" + traffic);
            if (!folder.exists()) folder.mkdirs();

            String dateStr = format.format(new Date());
            String name = String.format("%s_%s.txt", traffic, dateStr);
            // Taken before writing so that a file that cannot be opened does not stall the loop.
            String content = results.poll();
            FileOutputStream stream = null;
            File file = new File(folder, name);
            // If the timestamped name is taken, a counter is added: "_1", then "_2", and so on
            // until a free name is found.
            for (int n = 1; file.exists(); n++) file = new File(folder, String.format("%s_%s_%d.txt", traffic, dateStr, n));
            try {
                stream = new FileOutputStream(file);
                // Written in the GBK charset. A failed write is only logged: its content is
                // already polled from the queue, and its path is left out of the returned text.
                stream.write(content.getBytes("gbk"));
                builder.append("\t" + file.getAbsolutePath() + "\n");
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage());
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {}
                }
            }
        }

        return builder.toString();
    }

    /**
     * Exports in a fixed order (http, tracert, ping, dns) and sends the joined path text through
     * onComplete(6, ...).
     */
    private void exportAll(Map<String, Queue<String>> results) {
        Queue<String> http = results.get("key_http_test_results");
        Queue<String> trace = results.get("key_trace_test_results");
        Queue<String> ping = results.get("key_ping_test_results");
        Queue<String> dns = results.get("key_dns_test_results");

        String httpPath = exportQueue(http, "http");
        String tracePath = exportQueue(trace, "tracert");
        String pingPath = exportQueue(ping, "ping");
        String dnsPath = exportQueue(dns, "dns");

        String totalPath = httpPath + tracePath + pingPath + dnsPath;
        Bundle b = new Bundle();
        b.putString("key_export_test_result", totalPath);
        getCallback().onComplete(6, b);
    }

    public ProfessionalTestModel() {
        // One executor thread, so messages run in order and the test state is only touched there.
        super(1);
    }

    /**
     * Closes the tests before the base class stops, then drops params so no stale item lists are
     * kept.
     */
    @Override public void onStop() {
        resetTest();
        super.onStop();
        params = null;
    }

    /**
     * May be called from whatever thread the test uses; posting message 4 moves handleResult onto
     * the executor thread, and nothing is posted once the model is destroyed.
     */
    @Override
    public void onReceiveMessage(Test who, JSONObject json) {
        if (!isDestroyed()) Message.obtain(getExecutorHandler(), 4, json).sendToTarget();
    }
}
