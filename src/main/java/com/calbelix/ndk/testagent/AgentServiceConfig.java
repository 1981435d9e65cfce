/*
 * Holds the settings the test agent needs to start and to register with a server. The constructor
 * copies the bundled cloudagent.json asset into the app cache, rewriting its PackageName line, and
 * picks a log file path on external storage or in the cache. Callers then set the device id, the
 * server host, the auto-connect flag and the intervals. getServerConfig turns the id and host into
 * the JSON used for registration. TestAgentImpl.setAgentServiceConfig forwards only the intervals
 * that differ from VALUE_INVALID.
 */
package com.calbelix.ndk.testagent;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AgentServiceConfig {

    /**
     * Marks an interval that was never set, so it can be told apart from a real value such as
     * zero.
     */
    public static final int VALUE_INVALID = -1;

    private static final String TAG = "AgentServiceConfig";

    /**
     * Relative to the app cache directory: the copy is written to the cache dir followed by
     * /config/cloudagent.json.
     */
    private static final String PATH_CLOUD_AGENT_BASE = "/config/cloudagent.json";
    /**
     * assets 目录下的 CloudAgent 配置文件
     */
    private static final String PATH_CLOUD_AGENT_ASSETS = "raw/cloudagent.json";
    /**
     * sdcard 目录下的 CloudAgent 日志文件保存位置
     */
    private static final String PATH_LOG_SDCARD_BASE = "/mobileiq/log/cloudagent.log";
    /**
     * 内部存储中的 CloudAgent 日志文件保存位置
     */
    private static final String FILE_LOG_INTERNAL_BASE = "/log/cloudagent.log";

    private String pathCloudAgentFile;
    private String pathLogFile;
    private String webDeviceId;
    /**
     * Holds the host name only, without scheme, port or path, as extracted by setServerAddress.
     */
    private String agentServerAddress;
    private boolean isAutoConnectServer;

    private long startAgentInterval = VALUE_INVALID;
    private long connectAgentInterval = VALUE_INVALID;
    private long agentStatusInterval = VALUE_INVALID;
    private long registerInterval = VALUE_INVALID;

    /**
     * Both paths are fixed here. With a null context both are null, except that the log path is
     * still set when external storage is mounted.
     */
    AgentServiceConfig(Context context) {
        pathCloudAgentFile = copyCloudAgentToCache(context);
        pathLogFile = checkLogFilePath(context);
    }

    /**
     * Returns a JSON string with keys deviceId, serverAddress and agentType, where agentType is 3,
     * the web traffic type. It returns null when the id or the host is null or empty, and
     * register2Server then skips registering.
     */
    String getServerConfig() {

        if (getWebDeviceId() == null || getServerAddress() == null) {
            return null;
        }

        String webDeviceId = getWebDeviceId();
        String serverAddress = getServerAddress();

        if (TextUtils.isEmpty(webDeviceId) || TextUtils.isEmpty(serverAddress)) {
            return null;
        } else {

            JSONObject registerParam = new JSONObject();

            JsonUtils.putValue(registerParam, "deviceId", webDeviceId);
            JsonUtils.putValue(registerParam, "serverAddress", serverAddress);
            JsonUtils.putValue(registerParam, "agentType", TestAgent.AgentType.AGENT_TYPE_TRAFFIC_WEB.intValue());

            return registerParam.toString();
        }
    }

    public String getWebDeviceId() {
        return webDeviceId;
    }

    public void setServerAddress(String serverAddress) {

        try {
            if (!TextUtils.isEmpty(serverAddress)) {

                if (!serverAddress.matches("https?://.*")) {
                    serverAddress = "http://" + serverAddress;
                }

                agentServerAddress = new URL(serverAddress).getHost();
            }
        } catch (MalformedURLException e) {
            Logger.errorWithStack(TAG, e);
        }
    }

    public boolean isAutoConnectServer() {
        return isAutoConnectServer;
    }

    public void setAutoConnectServer(boolean autoConnectServer) {
        isAutoConnectServer = autoConnectServer;
    }

    public void setStartAgentInterval(long startAgentInterval) {
        this.startAgentInterval = startAgentInterval;
    }

    public long getStartAgentInterval() {
        return startAgentInterval;
    }

    public void setConnectAgentInterval(long connectAgentInterval) {
        this.connectAgentInterval = connectAgentInterval;
    }

    public long getConnectAgentInterval() {
        return connectAgentInterval;
    }

    public void setAgentStatusInterval(long agentStatusInterval) {
        this.agentStatusInterval = agentStatusInterval;
    }

    public long getAgentStatusInterval() {
        return agentStatusInterval;
    }

    public void setRegisterInterval(long registerInterval) {
        this.registerInterval = registerInterval;
    }

    public long getRegisterInterval() {
        return registerInterval;
    }

    public String getServerAddress() {
        return agentServerAddress;
    }

    public void setWebDeviceId(String webDeviceId) {
        this.webDeviceId = webDeviceId;
    }

    String getCloudAgentFilePath() {
        return pathCloudAgentFile;
    }

    String getLogFilePath() {
        return pathLogFile;
    }

    /**
     * Returns the absolute path of the copy. It returns null if the context is null or if opening,
     * reading or writing throws IOException.
     */
    private String copyCloudAgentToCache(Context context) {

        if (context == null) {
            return null;
        }

        BufferedReader reader = null;
        PrintWriter writer = null;
        File agentFile = new File(context.getCacheDir().getAbsolutePath() + PATH_CLOUD_AGENT_BASE);
        File parent = agentFile.getParentFile();

        if (!parent.exists()) {
            parent.mkdirs();
        }

        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getResources().getAssets().open(PATH_CLOUD_AGENT_ASSETS), "utf-8"));
            // Auto-flush is on, so each println is flushed to the file stream.
            writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(agentFile), "utf-8"), true);
            String line = null;

            // Copies the file line by line. The "PackageName" line, the last of the object as it
            // has no comma, gets this app's package name; every other line is written unchanged.
            while ((line = reader.readLine()) != null) {
                // The pattern allows no trailing comma, so a PackageName line ending in a comma is
                // copied unchanged. A replaced line loses its original indentation.
                if (line.matches("\\s*\"PackageName\"\\s*:\\s*\".*\"\\s*")) {
                    line = "\"PackageName\": \"" + context.getPackageName() + "\"";
                }

                writer.println(line);
                Logger.debug(line);
            }

            return agentFile.getAbsolutePath();
        } catch (IOException e) {
            Logger.errorWithStack(TAG, e);
        } finally {
            // The finally block closes both streams on the success return as well as after an
            // exception.
            CommonUtils2.closeQuietly(reader);
            CommonUtils2.closeQuietly(writer);
        }

        return null;
    }

    /**
     * Chooses the external storage path whenever it is mounted, without using the context;
     * otherwise it falls back to the cache directory. Only the parent directory is created here,
     * not the log file itself.
     */
    private String checkLogFilePath(Context context) {
        String state = Environment.getExternalStorageState();
        File log = null;
        File parent = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {// SD卡已挂载时，日志文件保存到 sdcard
            log = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + PATH_LOG_SDCARD_BASE);
            parent = log.getParentFile();
            if (!parent.exists())
                parent.mkdirs();
            return log.getAbsolutePath();
        } else if (context == null)
            return null;
        else
            log = new File(context.getCacheDir().getAbsolutePath() + FILE_LOG_INTERNAL_BASE);// 否则保存到内部存储
        parent = log.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
            // setWritable is applied only when the directory was just created by this call.
            parent.setWritable(true);
        }
        return log.getAbsolutePath();

    }

    @Override
    public String toString() {
        // Builds a JSON-shaped string for logging; a null string field is written as the text null
        // inside quotes.
        return "{\"AgentServiceConfig\":" + "{\"pathCloudAgentFile\":\"" + pathCloudAgentFile + "\","
                + "\"pathLogFile\":\"" + pathLogFile + "\"," + "\"webDeviceId\":\"" + webDeviceId + "\","
                + "\"agentServerAddress\":\"" + agentServerAddress + "\"," + "\"isAutoConnectServer\":"
                + isAutoConnectServer + "," + "\"startAgentInterval\":" + startAgentInterval + ","
                + "\"connectAgentInterval\":" + connectAgentInterval + "," + "\"agentStatusInterval\":"
                + agentStatusInterval + "," + "\"registerInterval\":" + registerInterval + "}}";
    }
}
