/*
 * Queries an AAA server for the user bound to the device's public IP and port, then turns the
 * reply into network-info fields. requestAAAUserInfo gathers addresses from the server session's
 * hello data, tags the request with a fresh sequence number and PUTs a signed JSON body.
 * formatUserInfo parses the raw reply and accepts it only when its serialNo matches the latest
 * sequence number. fillAAAInfoTo merges that result into a network-info object and compares
 * measured download speed with the subscribed bandwidth. The sequence number is the only state
 * shared between request and parse, so a reply is checked against whichever request was issued
 * last.
 */
package com.calbelix.mobileiq.aaa;

import android.text.TextUtils;
import android.util.Log;

import com.calbelix.common.SystemManager;
import com.calbelix.http.HttpService;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AAAUserInfoProcessor implements IAAAUserInfoProcessor {
    /**
     * Timestamp prefix of each sequence number, 17 digits down to the millisecond;
     * SimpleDateFormat is not thread-safe, and its one use here is inside the synchronized
     * nextSequenceNo.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT  = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
    /**
     * Pads the counter to seven digits, so counter 42 becomes 0000042 and each sequence number is
     * 24 characters long.
     */
    private static final DecimalFormat    DECIMAL_FORMAT      = new DecimalFormat("0000000");

    /**
     * Latest sequence number handed out, read and written only under this instance's lock.
     */
    private String                        sequenceNo          = "";
    private int                           sequenceCount       = 0;


    @Override
    public String requestAAAUserInfo() {
        // A null result means the hello data lacked a host IP, AAA server URL or foreign server
        // URL, so nothing is sent and null is returned.
        AaaRequestInfo aaaRequestInfo = checkRequestInfo();
        if (aaaRequestInfo == null) {
            return null;
        }

        return doRequest(aaaRequestInfo);
    }

    @Override
    public String requestAAAUserInfoByAccount(String account) {
        return null;
    }

    @Override
    public JSONObject formatUserInfo(String userInfo) {
        Log.d("hy : userInfo : ", userInfo);
        JSONObject obj = new JSONObject();
        obj = JsonUtils.parseObject(userInfo);

        JSONObject aaaInfo = new JSONObject();
        // optInt yields 0 when code is absent, so a reply without code is handled as success.
        int code = obj.optInt("code");
        try {
            aaaInfo.put("resultCode", code);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // On a server error the caller gets an object holding only resultCode, which fillAAAInfoTo
        // turns into an error message.
        if (code != 0) { // 错误码
            Log.d("code : ", code + "");
            return aaaInfo;
        }

        String serialNo = obj.optString("serialNo");

        // A reply whose serialNo is empty or differs from the latest issued number returns null.
        // If another request started after this one, this reply is dropped, and fillAAAInfoTo
        // reports that as code 11.
        if (TextUtils.isEmpty(serialNo) || !serialNo.equals(getCurrentSequenceNo())) {
            return null;
        }

        JSONObject info = obj.optJSONObject("info");
        String starttime = info.optString("starttime");
        String account = info.optString("username");
        String ip = info.optString("framedip");
        String nasIp = info.optString("nasip");
        long bandwidth = info.optLong("downbandwidth");

        String cityCode = info.optString("areano");

        // Rescales with integer math: downbandwidth 100 becomes 100*1000*1000/1024 = 97656, the
        // value fillAAAInfoTo compares against speed in bits per second.
        bandwidth = (long) bandwidth * 1000 * 1000 / 1024;

        try {
            aaaInfo.put("account", account);
            aaaInfo.put("bandwidth", bandwidth);
            aaaInfo.put("cityCode", cityCode);
            aaaInfo.put("framedip", ip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("hy : aaaInfo : ", aaaInfo.toString());


        return aaaInfo;
    }

    /**
     * Maps an AAA result code to its Chinese message, for example 11 to server request timeout and
     * 99 to sign check failure. The map is rebuilt on each call, and any other code gives null.
     */
    private String getAAACode(int code) {

        Map<Integer, String> codeMap = new HashMap<Integer, String>();
        codeMap.put(0, "成功");
        codeMap.put(1, "失败");
        codeMap.put(2, "数据校验失败");
        codeMap.put(3, "用户不在线");
        codeMap.put(4, "在线不存在");
        codeMap.put(11, "服务器请求超时");
        codeMap.put(99, "sign校验失败");
        codeMap.put(1000, "系统错误");

        return codeMap.get(code);
    }

    @Override
    public JSONObject fillAAAInfoTo(JSONObject aaaInfoMap, JSONObject aaaInfo) {
        // A null target is replaced by a new object, so the method never returns null.
        if (aaaInfoMap == null) {
            aaaInfoMap = new JSONObject();
        }

        // Missing parsed info, as after a failed request or a serialNo mismatch, is reported as
        // code 11 with isValid 1.
        if (aaaInfo == null) {
            JsonUtils.putValue(aaaInfoMap, "resultCode", 11);
            JsonUtils.putValue(aaaInfoMap, "aaaResult", getAAACode(11));
            JsonUtils.putValue(aaaInfoMap, "isValid", 1);
            return aaaInfoMap;
        }

        int resultCode = 0;

        if (aaaInfo.has("resultCode")) {
            resultCode = aaaInfo.optInt("resultCode");
        } else {
            // Info without resultCode sets the user level to 2 and then continues as a success
            // with resultCode 0.
            SystemManager.getInstance().setUserLevel(2);

        }

        if (resultCode != 0) {
            JsonUtils.putValue(aaaInfoMap, "resultCode", resultCode);
            JsonUtils.putValue(aaaInfoMap, "isValid", 1);
            JsonUtils.putValue(aaaInfoMap, "aaaResult", getAAACode(resultCode));
            // On error, bandwidth carries the measured downloadThroughput as is, with no
            // conversion.
            JsonUtils.putValue(aaaInfoMap, "bandwidth", aaaInfoMap.optLong("downloadThroughput"));
            return aaaInfoMap;
        }

        String cityCode = aaaInfo.optString("cityCode"); // cityCode
        String cityName = CityCodeParser.getCityName(cityCode); // cityName
        String account = aaaInfo.optString("account");
        long bandwidth = aaaInfo.optLong("bandwidth");

        // The measurement counts as valid only if bandwidth is positive and speed is at most 90%
        // of it. With bandwidth 97656 and downloadThroughput 10000, speed is 80000 and the ratio
        // is about 0.82, so isValid is written as 0; 1 marks invalid.
        long speed = aaaInfoMap.optLong("downloadThroughput", 0) * 8L; // 每秒下载流量
                                                                       // bps
        boolean isValid = (bandwidth > 0) && !(speed * 1.0 / bandwidth > 0.9);

        JsonUtils.putValue(aaaInfoMap, "isValid", (isValid ? 0 : 1));
        // Dividing by 8 brings bandwidth back to the byte scale of the throughput: 97656 becomes
        // 12207.
        JsonUtils.putValue(aaaInfoMap, "bandwidth", bandwidth / 8);

        JsonUtils.putValue(aaaInfoMap, "account", account);
        JsonUtils.putValue(aaaInfoMap, "resultCode", resultCode);
        JsonUtils.putValue(aaaInfoMap, "aaaResult", getAAACode(resultCode));
        JsonUtils.putValue(aaaInfoMap, "cityName", cityName);
        JsonUtils.putValue(aaaInfoMap, "cityCode", cityCode); // 把cityCode也放进网络信息
        // The province name is a fixed constant, not read from the reply.
        JsonUtils.putValue(aaaInfoMap, "provinceName", "安徽");

        return aaaInfoMap;
    }

    private String doRequest(AaaRequestInfo aaaRequestInfo) {
        return doRequest(aaaRequestInfo, false);
    }

    private String doRequest(AaaRequestInfo aaaRequestInfo, boolean isLast) {
        // The same millisecond timestamp goes into sign, into the timestamp header and, multiplied
        // by 1000, into foreignauth.
        long timestamp = System.currentTimeMillis();
        // sign is the lowercase hex MD5 of the method and path, the timestamp and a constant
        // suffix.
        String sign = md5("POST/aaa/v1/online/queryBandwidthByIp" + timestamp + "<AAA_SIGN_SECRET>");
        String aaaServerUrl = aaaRequestInfo.serverUrl;
        String aaaPublicIp = aaaRequestInfo.hostIp;

        Map<String, String> headers = new HashMap<String, String>();
        // The AAA server URL from the dataExport hello travels in this header, while the request
        // itself goes to the web server URL.
        headers.put("x-forward-url", aaaRequestInfo.xForwardUrl);
        headers.put("loginUserName", "test");
        headers.put("sign", sign);
        headers.put("timestamp", timestamp + "");
        headers.put("foreignauth", CommonUtils2.md5HexUpper("ForeignServer" + timestamp * 1000));

        final JSONObject params = new JSONObject();
        try {
            // formatUserInfo expects this serialNo back in the reply.
            params.put("serialNo", aaaRequestInfo.sequenceNo);
            params.put("framedip", aaaPublicIp);
            params.put("port", aaaRequestInfo.hostPort);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        String body = params.toString();


        // serverUrl is the foreign hello URL with hello removed, so the endpoint sits on that same
        // server.
        String url_put = aaaServerUrl + "aaaServerLog";

        Log.d("hy framedip : ", aaaPublicIp);
        Log.d("hy port : ", aaaRequestInfo.hostPort);
        Log.d("hy aaaUrl : ", url_put);
        // only header names are logged; values carry signature and auth data
        Log.d("hy heads : ", headers.keySet().toString());
        Log.d("hy content : ", body);
        HttpService.Response2 resp =
                HttpService.Holder.getInstance().put(url_put, headers, body, "application/json");
        // Any unsuccessful response yields null, which requestAAAUserInfo passes on to its caller.
        if (resp.isSuccessful()) {
            return resp.getBodyString();
        } else {
            return null;
        }
    }

    /**
     * Per-request values collected by checkRequestInfo; serverUrl is the web server base and
     * xForwardUrl is the AAA server URL.
     */
    private class AaaRequestInfo {
        String sequenceNo;
        String hostIp;
        String hostPort;
        String serverUrl;
        String xForwardUrl;
    }

    /**
     * 校验获取AAA信息是否满足条件
     */
    private AaaRequestInfo checkRequestInfo() {
        ServerSessionService service = IManager.ManagerHolder.requireInstance().getServerSession();
        JSONObject clientJson = service.getServerHello("client");

        JSONObject data = service.getServerHello("dataExport");

        // IP and port come from the client hello and the AAA URL from the dataExport hello; a
        // missing key reads as empty.
        String aaaPublicIp = clientJson.optString("hostIp", "");
        String aaaPublicPort = clientJson.optString("hostPort", "");
        String aaaServerUrl = data.optString("aaaServerUrl", "");
        // 接口域名地址
        String webServerUrl = service.getForeignServerHelloUrl().replace("hello", "");
        // json串不合要求
        if (TextUtils.isEmpty(aaaPublicIp)
                || TextUtils.isEmpty(webServerUrl)
                || TextUtils.isEmpty(aaaServerUrl)) {
            return null;
        }

        AaaRequestInfo aaaRequestInfo =
                new AaaRequestInfo();
        // A new sequence number is drawn only after all checks pass, so a rejected call leaves the
        // current number unchanged.
        aaaRequestInfo.sequenceNo = nextSequenceNo();
        aaaRequestInfo.hostIp = aaaPublicIp;
        // An empty port is allowed and sent as an empty string.
        aaaRequestInfo.hostPort = aaaPublicPort == null ? "" : aaaPublicPort;
        aaaRequestInfo.serverUrl = webServerUrl;
        aaaRequestInfo.xForwardUrl = aaaServerUrl;

        return aaaRequestInfo;
    }

    /**
     * Shares the instance lock with nextSequenceNo, so the latest number is visible across
     * threads.
     */
    private synchronized String getCurrentSequenceNo() {
        return sequenceNo;
    }

    private synchronized String nextSequenceNo() {
        String sequenceNo = SIMPLE_DATE_FORMAT.format(new Date());
        // The counter runs from 0 through 9999999 and then wraps to 0, so the padded suffix never
        // exceeds seven digits.
        if (sequenceCount > 9999999) {
            sequenceCount = 0;
        }
        this.sequenceNo = sequenceNo + DECIMAL_FORMAT.format(sequenceCount++);
        return this.sequenceNo;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset.
     */
    private String md5(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.reset();
        messageDigest.update(str.getBytes());
        byte[] resultByteArray = messageDigest.digest();
        String md5Str = "";
        for (byte b : resultByteArray) {
            int temp = b & 0xFF;
            String hexStr = Integer.toHexString(temp);
            // Single-digit hex values get a leading 0, so every byte adds exactly two characters.
            if (hexStr.length() == 1) {
                md5Str = md5Str + "0" + hexStr;
            } else {
                md5Str = md5Str + hexStr;
            }
        }
        return md5Str;
    }

}
