// Stand-in for libcloudagent.so, the native measurement agent whose natives Agent declares (the library is
// not in the project). Agent routes its natives to one instance. Tests run for real on worker threads:
// download/upload move bytes over HTTP to the references they name, ping and trace time connections (TCP
// to host:port, else InetAddress.isReachable), DNS sends A queries over UDP to the given server, HTTP,
// video and HLS fetch and time the URL. Results go to IAgentDataCallback as a JSON array of one object;
// registration posts the register JSON to the platform server and status goes to IAgentStatusCallback.
package com.calbelix.ndk.agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CloudAgent {

    /** errorCode (speed tests) and taskErrorCode (other tests) of a finished test; 0 is success. */
    public static final int ERROR_PARAMETER = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_RESPONSE = 3;

    /** serverConnectStatus values, as TestAgent.ConnectStatus reads them. */
    private static final int CONNECTED = 1, CONNECTING = 2, DISCONNECTED = 3;

    private static final long STEP_MS = 500;
    /**
     * A test begins this long after it was created, as the agent's scheduler would start it: the Java side
     * takes the returned id and marks the test running only after createTest returns, and drops reports
     * that come before.
     */
    private static final long START_DELAY_MS = 200;

    private final AtomicLong mIds = new AtomicLong();
    private final Map<Long, Task> mTasks = new ConcurrentHashMap<>();
    private final Map<Long, IAgentStatusCallback> mWatchers = new ConcurrentHashMap<>();
    private volatile Thread mStatusThread;
    private volatile long mStatusInterval = 1000;
    private volatile boolean mStarted;
    private volatile boolean mNeedConnect;
    private volatile int mConnectStatus = DISCONNECTED;
    private volatile long mLastReportTime;
    private final AtomicInteger mReportCount = new AtomicInteger();
    private volatile JSONObject mAgentFile = new JSONObject();

    public boolean nativeInit() {
        return true;
    }

    /** Reads the agent's config file (cloudagent.json); the log path is not used. */
    public boolean startAgent(String cfgPath, String logPath) {
        if (cfgPath != null) {
            try {
                mAgentFile = new JSONObject(new String(Files.readAllBytes(new File(cfgPath).toPath()),
                        StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                return false;
            }
        }
        mStarted = true;
        return true;
    }

    public boolean stopAgent() {
        for (Task task : mTasks.values()) task.cancel();
        mStarted = false;
        return true;
    }

    /** The stand-in starts and registers at once, without retry timers, so these only take the value. */
    public void updateConnectAgentInterval(long connect) {
    }

    public void updateStartAgentInterval(long start) {
    }

    public void updateRegisterInterval(long register) {
    }

    /** Milliseconds between two status notifications. */
    public void updateAgentStatusInterval(long status) {
        if (status > 0) mStatusInterval = status;
    }

    /** Takes the hello that TestAgentImpl.setAgentConfig hands on; the stand-in needs nothing from it, as each
     * test names its own references. */
    public void saveAgentConfig(String config) {
    }

    /**
     * Posts {deviceId, serverAddress, agentType} to the platform at http://serverAddress:ServerPort/agentRegister
     * (the port from the agent's config file, cloudagent.json). Registered when the answer is 2xx with errorCode 0.
     */
    public boolean register2Server(String json) {
        mNeedConnect = true;
        mConnectStatus = CONNECTING;
        try {
            JSONObject reg = new JSONObject(json);
            String host = reg.getString("serverAddress");
            int port = mAgentFile.optInt("ServerPort", 80);
            Http http = new Http(new URL("http", host, port, "/agentRegister"), 5000);
            http.post(json.getBytes(StandardCharsets.UTF_8));
            String answer = new String(http.body(1 << 16), StandardCharsets.UTF_8);
            boolean ok = http.code / 100 == 2 && new JSONObject(answer).optInt("errorCode", 0) == 0;
            mConnectStatus = ok ? CONNECTED : DISCONNECTED;
            return ok;
        } catch (IOException | JSONException e) {
            mConnectStatus = DISCONNECTED;
            return false;
        }
    }

    public boolean shutdownFromServer() {
        mNeedConnect = false;
        mConnectStatus = DISCONNECTED;
        return true;
    }

    public long createTest(String json, IAgentDataCallback cb, int testFinishType) {
        return create(json, cb, false);
    }

    public long createSpeedTest(String json, IAgentDataCallback cb, int testFinishType) {
        return create(json, cb, true);
    }

    /** The test stays among the status's tasks until its transfers have stopped. */
    public boolean cancelTest(long sid) {
        Task task = mTasks.get(sid);
        if (task != null) task.cancel();
        return task != null;
    }

    public boolean cancelSpeedTest(long sid) {
        return cancelTest(sid);
    }

    public long addAgentStatusNotify(IAgentStatusCallback cb) {
        long id = mIds.incrementAndGet();
        synchronized (this) {
            mWatchers.put(id, cb);
            if (mStatusThread == null) {
                mStatusThread = new Thread(this::notifyStatus, "cloudagent-status");
                mStatusThread.setDaemon(true);
                mStatusThread.start();
            }
        }
        return id;
    }

    public void removeAgentStatusNotify(long id) {
        mWatchers.remove(id);
    }

    private void notifyStatus() {
        while (true) {
            try {
                Thread.sleep(mStatusInterval);
            } catch (InterruptedException ignored) {
            }
            synchronized (this) {
                if (mWatchers.isEmpty()) {
                    mStatusThread = null;
                    return;
                }
            }
            String status = status().toString();
            for (IAgentStatusCallback cb : mWatchers.values()) cb.onAgentStatus(status);
        }
    }

    /**
     * {global:{needConnect, serverConnectStatus, lastReportTime (µs), reportCount}, tasks:[[{testId, testType, name,
     * step, resourceCount, reportCount}]]}: the running tests as one list, each with its target, the steps it has
     * taken, its resources and the reports it has sent.
     */
    JSONObject status() {
        JSONObject global = new JSONObject();
        JSONArray tasks = new JSONArray();
        try {
            global.put("started", mStarted).put("needConnect", mNeedConnect)
                    .put("serverConnectStatus", mConnectStatus)
                    .put("lastReportTime", mLastReportTime).put("reportCount", mReportCount.get());
            for (Task task : mTasks.values()) {
                tasks.put(new JSONObject().put("testId", task.id).put("testType", task.type).put("name", task.target())
                        .put("step", task.steps.get()).put("resourceCount", task.resources.length())
                        .put("reportCount", task.reports.get()));
            }
            return new JSONObject().put("global", global).put("tasks", new JSONArray().put(tasks));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private long create(String json, IAgentDataCallback cb, boolean speed) {
        final Task task;
        try {
            task = new Task(mIds.incrementAndGet(), new JSONObject(json), cb, speed);
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
        mTasks.put(task.id, task);
        Thread thread = new Thread(task, "cloudagent-test-" + task.id);
        thread.setDaemon(true);
        thread.start();
        return task.id;
    }

    /** One running test. Its results go out only while it is not cancelled. */
    private class Task implements Runnable {
        final long id;
        final int type;
        final boolean speed;
        final JSONObject testParameter;
        final JSONArray resources;
        final IAgentDataCallback callback;
        /** Time limit of the whole test in ms, from testTimeout (µs). */
        final long limitMs;
        final List<Closeable> open = new CopyOnWriteArrayList<>();
        volatile boolean cancelled;
        final AtomicInteger steps = new AtomicInteger(), reports = new AtomicInteger();
        /** End of a download or upload in ms after the start; maxTestTime or stable speed brings it forward. */
        volatile long endMs;
        long begin = System.nanoTime();

        Task(long id, JSONObject args, IAgentDataCallback callback, boolean speed) throws JSONException {
            this.id = id;
            this.callback = callback;
            this.speed = speed;
            JSONObject parameter = args.getJSONObject("parameter");
            type = parameter.getInt("testType");
            JSONObject tp = parameter.optJSONObject("testParameter");
            testParameter = tp != null ? tp : new JSONObject();
            JSONArray res = args.optJSONArray("resources");
            resources = res != null ? res : new JSONArray();
            long timeout = parameter.optLong("testTimeout");
            limitMs = timeout > 0 ? timeout / 1000 : 30000;
        }

        void cancel() {
            cancelled = true;
            for (Closeable c : open) close(c);
        }

        long elapsedUs() {
            return (System.nanoTime() - begin) / 1000;
        }

        boolean expired() {
            return cancelled || elapsedUs() / 1000 >= limitMs;
        }

        @Override
        public void run() {
            sleep(START_DELAY_MS);
            begin = System.nanoTime();
            Result r = new Result();
            try {
                switch (type) {
                    case 1000: transfer(r, false); break;
                    case 1001: transfer(r, true); break;
                    case 1: ping(r); break;
                    case 5: dns(r); break;
                    case 11: http(r); break;
                    case 10: trace(r); break;
                    case 19: media(r, false); break;
                    case 40: media(r, true); break;
                    default: r.error = ERROR_PARAMETER;
                }
            } catch (IOException e) {
                if (r.error == 0) r.error = ERROR_NETWORK;
            } catch (JSONException | RuntimeException e) {
                r.error = ERROR_PARAMETER;
            }
            for (Closeable c : open) close(c);
            mTasks.remove(id);
            if (cancelled) return;
            mLastReportTime = System.currentTimeMillis() * 1000;
            mReportCount.incrementAndGet();
            try {
                JSONObject out = new JSONObject().put("testId", id).put("testType", type);
                if (speed) {
                    out.put("complete", true).put("errorCode", r.error).put("result", r.values);
                } else {
                    out.put("taskCompleted", true).put("taskErrorCode", r.error)
                            .put("resultParameter", r.values).put("resultSubData", r.sub);
                }
                report(out);
            } catch (JSONException ignored) {
            }
        }

        /** Step data of a speed test: {testId, complete:false, stepData}. */
        void step(JSONObject stepData) throws JSONException {
            steps.incrementAndGet();
            if (speed && !cancelled) {
                report(new JSONObject().put("testId", id).put("testType", type).put("complete", false)
                        .put("stepData", stepData));
            }
        }

        void report(JSONObject o) {
            reports.incrementAndGet();
            if (callback != null) callback.onReportResult(new JSONArray().put(o).toString());
        }

        /** First resource's destNodeIp, else testParameter url or hostAddress. */
        String target() {
            JSONObject res = resources.optJSONObject(0);
            String t = res != null ? res.optString("destNodeIp") : "";
            if (t.isEmpty()) t = testParameter.optString("url");
            if (t.isEmpty()) t = testParameter.optString("hostAddress");
            return t;
        }

        // ---- download (1000) and upload (1001) ----

        void transfer(Result r, final boolean up) throws JSONException, IOException {
            JSONArray refs = testParameter.optJSONArray("references");
            if (refs == null || refs.length() == 0) {
                r.error = ERROR_PARAMETER;
                return;
            }
            long max = testParameter.optLong("maxTestTime") * 1000;
            endMs = max > 0 ? Math.min(max, limitMs) : limitMs;
            final AtomicLong bytes = new AtomicLong();
            final AtomicInteger failed = new AtomicInteger();
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < refs.length(); i++) {
                final JSONObject ref = refs.getJSONObject(i);
                Thread t = new Thread(() -> {
                    try {
                        Http http = new Http(new URL(ref.getString("url")), 5000);
                        if (up) http.upload(ref.optLong("payloadSize", 1 << 20), bytes);
                        else http.download(bytes);
                        // code stays 0 for an upload that the time limit cut short
                        if (http.code != 0 && http.code / 100 != 2) failed.incrementAndGet();
                    } catch (IOException | JSONException e) {
                        if (!expired()) failed.incrementAndGet();
                    }
                });
                t.setDaemon(true);
                threads.add(t);
                t.start();
            }
            // After minTestTime the test ends once the speed has stayed within jitterThroughput (a fraction)
            // of the step before for continueTimes steps.
            long minMs = testParameter.optLong("minTestTime") * 1000;
            int continueTimes = testParameter.optInt("continueTimes");
            double jitter = testParameter.optDouble("jitterThroughput", 0);
            double last = 0;
            int stable = 0;
            for (Thread t : threads) {
                while (t.isAlive()) {
                    try {
                        t.join(STEP_MS);
                    } catch (InterruptedException e) {
                        cancel();
                    }
                    if (!t.isAlive()) break;
                    JSONObject values = speedValues(bytes.get());
                    step(values);
                    double speed = values.getDouble("speed");
                    stable = last > 0 && Math.abs(speed - last) <= jitter * last ? stable + 1 : 0;
                    last = speed;
                    if (continueTimes > 0 && stable >= continueTimes && elapsedUs() / 1000 >= minMs) endMs = 0;
                }
            }
            r.values = speedValues(bytes.get());
            if (failed.get() == threads.size()) r.error = ERROR_NETWORK;
        }

        /** {speed (bytes/s), size (bytes), timeUsed (µs)} */
        JSONObject speedValues(long bytes) throws JSONException {
            long us = Math.max(1, elapsedUs());
            return new JSONObject().put("speed", bytes * 1e6 / us).put("size", bytes).put("timeUsed", us);
        }

        class Http extends CloudAgent.Http {
            Http(URL url, int timeoutMs) throws IOException {
                super(url, timeoutMs);
                open.add(this);
            }

            void download(AtomicLong counter) throws IOException {
                get();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[32 * 1024];
                int n;
                while (!expired() && elapsedUs() / 1000 < endMs && (n = in.read(buf)) > 0) counter.addAndGet(n);
            }

            void upload(long size, AtomicLong counter) throws IOException {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setFixedLengthStreamingMode(size);
                OutputStream out = conn.getOutputStream();
                byte[] buf = new byte[32 * 1024];
                for (long left = size; left > 0; ) {
                    if (expired() || elapsedUs() / 1000 >= endMs) return;
                    int n = (int) Math.min(buf.length, left);
                    out.write(buf, 0, n);
                    counter.addAndGet(n);
                    left -= n;
                }
                out.close();
                code = conn.getResponseCode();
            }
        }

        // ---- ping (1, also the speed test's ping) and trace (10) ----

        void ping(Result r) throws JSONException {
            int count = testParameter.optInt("packetCount", 4);
            Probe p = probe(target(), Math.max(1, count), r);
            if (p == null) return;
            JSONObject values = new JSONObject().put("avgDelay", p.avg()).put("lossPercent", p.loss())
                    .put("avgJitter", p.jitter()).put("maxDelay", p.max).put("minDelay", p.min)
                    .put("packetCount", p.sent);
            r.values = values;
            r.sub.put(new JSONObject().put("hostIp", p.ip).put("avgDelay", p.avg()).put("lossPercent", p.loss()));
            if (p.received == 0) r.error = ERROR_NETWORK;
        }

        /** A JVM cannot set the TTL, so the trace holds the one hop it reaches: the target itself. */
        void trace(Result r) throws JSONException {
            int count = testParameter.optInt("packetCount", 3);
            Probe p = probe(target(), Math.max(1, count), r);
            if (p == null) return;
            r.values = new JSONObject().put("hopCount", p.received > 0 ? 1 : 0).put("pathChange", 0)
                    .put("avgDelay", p.avg()).put("lossPercent", p.loss()).put("avgJitter", p.jitter());
            r.sub.put(new JSONObject().put("hop", 1).put("hostIp", p.ip).put("avgDelay", p.avg())
                    .put("lossPercent", p.loss()));
            if (p.received == 0) r.error = ERROR_NETWORK;
        }

        /** Times count probes: TCP connect when the target names a port, else InetAddress.isReachable. */
        Probe probe(String target, int count, Result r) throws JSONException {
            String host = target.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
            int port = -1;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(':') == colon) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            if (host.isEmpty()) {
                r.error = ERROR_PARAMETER;
                return null;
            }
            long timeoutUs = testParameter.optLong("packetTimeout");
            int timeoutMs = (int) (timeoutUs > 0 ? Math.max(1, timeoutUs / 1000) : 1000);
            long spacingMs = testParameter.optLong("spacingTime") / 1000;
            Probe p = new Probe();
            InetAddress address;
            try {
                address = InetAddress.getByName(host);
            } catch (IOException e) {
                r.error = ERROR_NETWORK;
                return null;
            }
            p.ip = address.getHostAddress();
            for (int i = 0; i < count && !expired(); i++) {
                if (i > 0 && spacingMs > 0) sleep(spacingMs);
                long t0 = System.nanoTime();
                boolean ok;
                if (port > 0) {
                    try (Socket s = new Socket()) {
                        open.add(s);
                        s.connect(new InetSocketAddress(address, port), timeoutMs);
                        ok = true;
                    } catch (ConnectException e) {
                        // a refused connection is the host's answer, unless a closed port counts as lost
                        ok = !testParameter.optBoolean("portUnreachAsFail");
                    } catch (IOException e) {
                        ok = false;
                    }
                } else {
                    try {
                        ok = address.isReachable(timeoutMs);
                    } catch (IOException e) {
                        ok = false;
                    }
                }
                p.add(ok ? (System.nanoTime() - t0) / 1000 : -1);
                step(new JSONObject().put("avgDelay", p.avg()).put("lossPercent", p.loss()));
            }
            return p;
        }

        void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                cancel();
            }
        }

        // ---- DNS (5) ----

        void dns(Result r) throws JSONException, IOException {
            JSONObject attrs = null;
            for (int i = resources.length() - 1; i >= 0 && attrs == null; i--) {
                JSONObject res = resources.optJSONObject(i);
                if (res != null) attrs = res.optJSONObject("destAttributes");
            }
            if (attrs == null || attrs.optString("testDomain").isEmpty()) {
                r.error = ERROR_PARAMETER;
                return;
            }
            String domain = attrs.getString("testDomain");
            if (attrs.optString("dnsServerIp").isEmpty()) throw new IllegalArgumentException("no DNS server");
            InetAddress server = InetAddress.getByName(attrs.getString("dnsServerIp"));
            int port = attrs.optInt("dnsServerPort", 53);
            int count = Math.max(1, testParameter.optInt("packetCount", 1));
            long timeoutUs = testParameter.optLong("packetTimeout");
            int timeoutMs = (int) (timeoutUs > 0 ? Math.max(1, timeoutUs / 1000) : 3000);
            long total = 0;
            int answered = 0;
            List<String> ips = new ArrayList<>();
            for (int i = 0; i < count && !expired(); i++) {
                long t0 = System.nanoTime();
                try {
                    ips = Dns.query(server, port, domain, timeoutMs, open);
                    total += (System.nanoTime() - t0) / 1000;
                    answered++;
                } catch (Dns.Failure e) {
                    r.error = ERROR_RESPONSE;
                } catch (IOException e) {
                    if (r.error == 0) r.error = ERROR_NETWORK;
                }
            }
            if (answered > 0) r.error = ips.isEmpty() ? ERROR_RESPONSE : 0;
            r.values = new JSONObject().put("resolveTime", answered > 0 ? total / answered : -1)
                    .put("successPercent", answered * 100 / count);
            r.sub.put(new JSONObject().put("hostIp", String.join(",", ips)).put("domain", domain));
        }

        // ---- HTTP (11), video (19), HLS (40) ----

        void http(Result r) throws JSONException, IOException {
            String url = withScheme(target());
            long max = testParameter.optLong("maxDownloadSize");
            Fetch f = fetch(url, max > 0 ? max : Long.MAX_VALUE, testParameter.optBoolean("headOnly"));
            String valid = testParameter.optString("validResponseCodes");
            boolean ok = valid.isEmpty() ? f.code / 100 == 2 || f.code / 100 == 3
                    : (("," + valid.replace(" ", "") + ",").contains("," + f.code + ","));
            if (!ok) r.error = ERROR_RESPONSE;
            r.values = f.values().put("responseCode", f.code).put("totalTime", elapsedUs())
                    .put("successPercent", ok ? 100 : 0);
            r.sub.put(new JSONObject().put("url", url).put("hostIp", f.ip).put("responseCode", f.code));
        }

        /**
         * Fetches the media; for HLS a playlist (#EXTM3U) is followed: a master's first variant, then its
         * segments. firstBufferTime is the time until bufferTime (µs, default 1 s) of media at the measured
         * rate had arrived; the stand-in plays nothing, so there is that one buffering.
         */
        void media(Result r, boolean hls) throws JSONException, IOException {
            String url = withScheme(target());
            long max = testParameter.optLong("maxDownloadSize");
            long limit = max > 0 ? max : Long.MAX_VALUE;
            Fetch f = fetch(url, limit, false);
            int segments = 0;
            if (hls && f.code / 100 == 2 && f.text().startsWith("#EXTM3U")) {
                List<String> entries = playlist(f.text());
                if (!entries.isEmpty() && entries.get(0).contains(".m3u8")) {
                    url = new URL(new URL(url), entries.get(0)).toString();
                    f.add(fetch(url, limit, false));
                    entries = playlist(f.last);
                }
                for (String e : entries) {
                    if (expired() || f.bytes >= limit) break;
                    f.add(fetch(new URL(new URL(url), e).toString(), limit - f.bytes, false));
                    segments++;
                }
            }
            if (f.code / 100 != 2 || f.bytes == 0) r.error = ERROR_RESPONSE;
            long bufferUs = testParameter.optLong("bufferTime", 1000000);
            long rate = f.throughput();
            long need = (long) Math.min(f.bytes, rate * (bufferUs / 1e6));
            long firstBuffer = f.firstByte + (rate > 0 ? (long) (need * 1e6 / rate) : f.time);
            r.values = f.values().put("firstBufferTime", firstBuffer).put("totalBufferTime", firstBuffer)
                    .put("avgBufferTime", firstBuffer).put("bufferTimes", 1).put("firstFrameTime", firstBuffer)
                    .put("downloadLength", f.bytes).put("successPercent", r.error == 0 ? 100 : 0)
                    .put("segmentCount", segments);
            r.sub.put(new JSONObject().put("url", url).put("hostIp", f.ip).put("responseCode", f.code));
        }

        List<String> playlist(String text) {
            List<String> entries = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) entries.add(line.trim());
            }
            return entries;
        }

        Fetch fetch(String url, long limit, boolean headOnly) throws IOException {
            Fetch f = new Fetch();
            URL u = new URL(url);
            if (u.getHost().isEmpty()) throw new IllegalArgumentException("no host in " + url);
            long t0 = System.nanoTime();
            f.ip = InetAddress.getByName(u.getHost()).getHostAddress();
            f.resolve = (System.nanoTime() - t0) / 1000;
            Http http = new Http(u, (int) Math.min(limitMs, 30000));
            if (headOnly) http.conn.setRequestMethod("HEAD");
            http.conn.connect();
            f.connect = (System.nanoTime() - t0) / 1000 - f.resolve;
            http.code = http.conn.getResponseCode();
            f.code = http.code;
            f.firstByte = (System.nanoTime() - t0) / 1000;
            if (!headOnly) {
                ByteArrayOutputStream keep = new ByteArrayOutputStream();
                InputStream in = http.code >= 400 ? http.conn.getErrorStream() : http.conn.getInputStream();
                byte[] buf = new byte[32 * 1024];
                int n;
                while (in != null && !expired() && f.bytes < limit
                        && (n = in.read(buf, 0, (int) Math.min(buf.length, limit - f.bytes))) > 0) {
                    f.bytes += n;
                    if (keep.size() < (1 << 16)) keep.write(buf, 0, n);
                }
                f.last = keep.toString("UTF-8");
            }
            f.time = (System.nanoTime() - t0) / 1000;
            close(http);
            return f;
        }
    }

    /** Timings of one or more fetches, in µs; bytes of the bodies. */
    private static class Fetch {
        String ip = "", last = "";
        int code;
        long resolve, connect, firstByte, time, bytes;

        void add(Fetch f) {
            code = f.code;
            time += f.time;
            bytes += f.bytes;
            last = f.last;
        }

        String text() {
            return last;
        }

        long throughput() {
            return time > 0 ? (long) (bytes * 1e6 / time) : 0;
        }

        JSONObject values() throws JSONException {
            return new JSONObject().put("resolveTime", resolve).put("connectTime", connect)
                    .put("firstByteTime", firstByte).put("downloadTime", time).put("downloadSize", bytes)
                    .put("throughput", throughput());
        }
    }

    /** Delays in µs of the probes that were answered; -1 for a lost one. */
    private static class Probe {
        String ip;
        int sent, received;
        long sum, min = -1, max = -1, jitterSum, last = -1;
        int pairs;

        void add(long delay) {
            sent++;
            if (delay < 0) return;
            received++;
            sum += delay;
            min = min < 0 ? delay : Math.min(min, delay);
            max = Math.max(max, delay);
            if (last >= 0) {
                jitterSum += Math.abs(delay - last);
                pairs++;
            }
            last = delay;
        }

        long avg() {
            return received > 0 ? sum / received : -1;
        }

        int loss() {
            return sent > 0 ? (sent - received) * 100 / sent : 100;
        }

        long jitter() {
            return pairs > 0 ? jitterSum / pairs : 0;
        }
    }

    private static class Result {
        int error;
        JSONObject values = new JSONObject();
        JSONArray sub = new JSONArray();
    }

    /** One HTTP exchange; close() drops the connection, which also ends a transfer from another thread. */
    private static class Http implements Closeable {
        final HttpURLConnection conn;
        int code;

        Http(URL url, int timeoutMs) throws IOException {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
        }

        void get() throws IOException {
            code = conn.getResponseCode();
        }

        void post(byte[] body) throws IOException {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            code = conn.getResponseCode();
        }

        byte[] body(int max) throws IOException {
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && out.size() < max && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }

        @Override
        public void close() {
            conn.disconnect();
        }
    }

    /** A-record lookup over UDP (RFC 1035): one question, answers read past name compression. */
    static class Dns {
        static class Failure extends IOException {
            Failure(String message) {
                super(message);
            }
        }

        static List<String> query(InetAddress server, int port, String domain, int timeoutMs,
                                  List<Closeable> open) throws IOException {
            ByteArrayOutputStream q = new ByteArrayOutputStream();
            int id = (int) (System.nanoTime() & 0xffff);
            q.write(new byte[]{(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            for (String label : domain.split("\\.")) {
                byte[] b = label.getBytes(StandardCharsets.US_ASCII);
                q.write(b.length);
                q.write(b);
            }
            q.write(new byte[]{0, 0, 1, 0, 1});
            byte[] msg = q.toByteArray();
            try (DatagramSocket socket = new DatagramSocket()) {
                open.add(socket);
                socket.setSoTimeout(timeoutMs);
                socket.connect(server, port);
                socket.send(new DatagramPacket(msg, msg.length));
                byte[] buf = new byte[1500];
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                do {
                    socket.receive(answer);
                } while (answer.getLength() < 12 || ((buf[0] & 0xff) << 8 | buf[1] & 0xff) != id);
                int rcode = buf[3] & 0x0f;
                if (rcode != 0) throw new Failure("rcode " + rcode);
                int qd = u16(buf, 4), an = u16(buf, 6);
                int pos = 12;
                for (int i = 0; i < qd; i++) pos = skipName(buf, pos) + 4;
                List<String> ips = new ArrayList<>();
                for (int i = 0; i < an && pos + 10 <= answer.getLength(); i++) {
                    pos = skipName(buf, pos);
                    int type = u16(buf, pos), len = u16(buf, pos + 8);
                    pos += 10;
                    if (type == 1 && len == 4) {
                        ips.add((buf[pos] & 0xff) + "." + (buf[pos + 1] & 0xff) + "." + (buf[pos + 2] & 0xff)
                                + "." + (buf[pos + 3] & 0xff));
                    }
                    pos += len;
                }
                return ips;
            }
        }

        static int u16(byte[] b, int pos) {
            return (b[pos] & 0xff) << 8 | b[pos + 1] & 0xff;
        }

        static int skipName(byte[] b, int pos) {
            while (b[pos] != 0) {
                if ((b[pos] & 0xc0) == 0xc0) return pos + 2;
                pos += (b[pos] & 0xff) + 1;
            }
            return pos + 1;
        }
    }

    private static String withScheme(String url) {
        return url.matches("(?i)https?://.*") ? url : "http://" + url;
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
