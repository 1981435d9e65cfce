/*
 * Joins an open or WPA/WPA2-PSK Wi-Fi network by SSID through the platform WifiManager, then polls
 * until the device reports being connected to it. Each public static method wraps the
 * application's WifiManager in a new instance. connectWifi calls connectNetwork, which enables
 * Wi-Fi, waits for the radio, waits for the SSID in scan results, replaces a saved configuration
 * and then enables and reconnects. Connection checks go through getCurrentSsid and
 * isNetworkConnected, comparing SSIDs with quotes removed. Every wait sleeps the calling thread,
 * so a call can block for tens of seconds.
 */
package com.ralvivan.support.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiConnector {
    private static final String TAG = WifiConnector.class.getName();

    /**
     * Used only by the private instance methods; since each public entry point builds a new
     * instance, no state carries over between calls.
     */
    private WifiManager wifiManager;

    /**
     * 连接AP
     * @return true-连接成功；false-连接失败
     */
    public static boolean connectWifi(Context context, String ssid, String pswd){

        if(isConnectedTo(context,ssid)){ // AP已经处于连接状态了。
            return true;
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConnector connector = new WifiConnector(wifiManager);
        // The 20 s wait below is measured from when connectNetwork returns, so time spent enabling
        // Wi-Fi and scanning does not count against it.
        long processStarting = System.currentTimeMillis();
        boolean bSuc = true;
        // An empty or null password selects an open network. Any other password is configured as
        // WPA/WPA2 PSK.
        if (TextUtils.isEmpty(pswd)){
            bSuc= connector.connectNetwork(ssid, pswd, WifiCipher.WIFICIPHER_NOPASS);
        }else {
            bSuc= connector.connectNetwork(ssid, pswd, WifiCipher.WIFICIPHER_WPA);
        }
        if (bSuc){ // Wifi连接指令发送成功
            processStarting = System.currentTimeMillis();
            // 等待WiFi连接成功
            final long timeoutms=20000;
            // Polls once per second; a match at any check within the 20000 ms window returns true,
            // giving about 21 checks in the worst case.
            while (System.currentTimeMillis() - processStarting <= timeoutms) {
                if (isConnectedTo(context, ssid)){
                    return true;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.d(TAG,"AP链接状态检查被终止，这不代表过会儿AP就连接不成功！");
                    break;
                }
            }
        }

        // Reached when the connect request failed, the 20 s window passed without a match, or the
        // wait was interrupted.
        return false;
    }

    /**
     * 删除名为指定的WIFI名称的所有配置项
     * @param ssid AP参数，SSID
     */
    public static  void  removeWifi(Context context, String ssid){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConnector connector = new WifiConnector(wifiManager);
        // Removes every saved configuration whose quoted SSID equals ssid; see
        // removeExistingConfigs.
        connector.removeExistingConfigs(ssid);
    }

    /**
     * 查看当前WIFI名称
     * @return 连接的WIFI名称，不带引号的；如果当前没有连接任何WIFI，返回空
     */
    public static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiConnectData=null;

        if(wifiManager!=null){
            // Connection info is read only while some Wi-Fi network is connected, so a device on
            // mobile data alone yields null.
            if(WifiConnector.isNetworkConnected(context)){
                wifiConnectData = wifiManager.getConnectionInfo();

            }

        }

        if(wifiConnectData!=null){
            String ssid = wifiConnectData.getSSID();
            if(ssid!=null) {
                return  ssid.replace("\"",""); // 清除引号
            }else {
                return null;
            }
        }

        return null;
    }

    /**
     * 当前是否连接网络
     */
    public static boolean isNetworkConnected(Context mContext) {
        boolean bNetConAvailable=false;
        ConnectivityManager mgrCon = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mgrCon!=null){
            // Below API 21 only the Wi-Fi NetworkInfo is asked; from 21 on, every known network is
            // checked for one of Wi-Fi type that is connected. Both branches therefore answer
            // whether Wi-Fi, not any network, is up.
            if(Build.VERSION.SDK_INT < 21){
                int connectivityManagerType=ConnectivityManager.TYPE_WIFI;

                NetworkInfo nf=mgrCon.getNetworkInfo(connectivityManagerType);
                bNetConAvailable=nf.isConnected();
            }else{
                Network[] networkList=mgrCon.getAllNetworks();
                for(Network net:networkList){
                    NetworkInfo nf=mgrCon.getNetworkInfo(net);
                    // Only a connected Wi-Fi network sets the result.
                    if(nf.getType()==ConnectivityManager.TYPE_WIFI
                            && nf.isConnected()){
                        bNetConAvailable=true;
                        break;
                    }
                }
            }
            return bNetConAvailable;
        }else{
            return false;
        }
    }

    /**
     * 是否已经连接到指定AP
     * @param ssid AP参数，SSID
     */
    public static boolean isConnectedTo(Context context, String ssid){
       String ssidAnother= getCurrentSsid(context);
       // A null or empty current SSID means not connected, whatever ssid is passed.
       if(TextUtils.isEmpty(ssidAnother)){
           return false;
       }else {
           // The comparison is exact and case-sensitive: a current SSID of "Home" matches ssid
           // Home but not home.
           return ssidAnother.replace("\"","").equals(ssid);
       }
    }

    private WifiConnector(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }


    /**
     * Returns true only when enableNetwork and reconnect both report success, which means the
     * request was accepted, not that the link is up; that is why connectWifi polls afterwards.
     * Each stage returns false on its timeout or on interrupt.
     */
    private boolean connectNetwork(String ssid, String password, WifiCipher cipher) {
        boolean bSuc = true;
        int kTryCount=1;
        // enableWifi is called up to three times, one second apart; kTryCount ends as the number
        // of calls made, e.g. 2 when the second call succeeds, and a third failure pushes it to 4
        // and returns false.
        while (!enableWifi()){ // 先尝试，如果开启很费时，则多次尝试。
            if (++kTryCount > 3) {
                return false;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return false;
            }
        }

        long processStarting;
        if(kTryCount>1){
            Logger.d(TAG,"connect, 尝试打开wifi次数-->"+kTryCount);
        }

        processStarting = System.currentTimeMillis(); // 等待WiFi 开启成功
        final long timeoutms=5000;
        // A successful setWifiEnabled only starts the switch, so the state is polled every 300 ms
        // for up to 5 s until it reads WIFI_STATE_ENABLED.
        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            if ((System.currentTimeMillis() - processStarting) > timeoutms)
                return false;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return false;
            }
        }
        Logger.i(TAG, "wifi enable 耗时-->"+(System.currentTimeMillis() - processStarting)/1000F +"ms");

        // 等待WiFi发现要连接的SSID
        processStarting = System.currentTimeMillis();
        final long timeoutmsAP=20000;
        // Each check triggers a fresh scan; this stage waits up to about 20 s, one check per
        // second, before any configuration is added.
        while (!isSsidInScanResults(ssid))
        {
            if ((System.currentTimeMillis() - processStarting) > timeoutmsAP)
                return false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return false;
            }
        }
        Logger.i(TAG, "等待AP可检测到耗时-->"+(System.currentTimeMillis() - processStarting)/1000F +"ms");

        WifiConfiguration tempConfig = createConfiguration(ssid, password,cipher); // 参数准备
        if (tempConfig == null) {
            return false;
        }
        // Only the first saved configuration with the quoted SSID is removed here, whereas
        // removeExistingConfigs removes every match.
        WifiConfiguration existedConfig = findConfiguration(ssid);   // 删除掉该SSID已有的配置
        if (existedConfig != null) {
            wifiManager.removeNetwork(existedConfig.networkId);
        }
        // addNetwork returns the new id that enableNetwork uses to select this network; the &=
        // still calls reconnect but keeps the result false if either call failed.
        int networkId= wifiManager.addNetwork(tempConfig); // 新加（按指定）参数
        bSuc = wifiManager.enableNetwork(networkId, true);
        bSuc &= wifiManager.reconnect();

        return bSuc;
    }

    /**
     * Pattern.quote makes any regex characters in the SSID literal, and String.valueOf turns a
     * null ssid into the text null, so only configurations saved under exactly that quoted name
     * are removed.
     */
    private void removeExistingConfigs(String ssid) {
        // SSID附带双引号，可以避免因部分匹配而错误删除。
        Pattern p=Pattern.compile("^\"" + Pattern.quote(String.valueOf(ssid)) + "\"$");
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if(existingConfigs!=null){
            WifiConfiguration tempConfig;
            for (Iterator<WifiConfiguration> iterator = existingConfigs.iterator(); iterator.hasNext(); ) {
                tempConfig = iterator.next();
                String ssidConfigured= tempConfig.SSID;
                Matcher m=p.matcher(ssidConfigured);
                if(m.matches()){
                    wifiManager.removeNetwork(tempConfig.networkId);
                }
            }
        }else{
            Logger.d(TAG,"cleanWifiInfo existingConfigs is null");
        }
    }

    private WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        WifiConfiguration existingConfig=null;
        if(existingConfigs!=null){
            for (Iterator<WifiConfiguration> iterator = existingConfigs.iterator(); iterator.hasNext(); ) {
                WifiConfiguration fetchCon = iterator.next();
                String ssidConfigured=fetchCon.SSID;
                if(!TextUtils.isEmpty(ssidConfigured)){
                    // Saved SSIDs are stored quoted, so ssid is wrapped in quotes before the
                    // comparison; the loop stops at the first match.
                    if(ssidConfigured.equals("\"" + ssid + "\"")){
                        existingConfig=fetchCon;
                        break;
                    }
                }
            }
        }else{
            Logger.d(TAG,"isExist existingConfigs is null");
        }
        return existingConfig;
    }

    /**
     * Builds a new configuration each call, with the SSID wrapped in quotes; the bit sets are
     * cleared first so only the chosen cipher's settings are present.
     */
    private WifiConfiguration createConfiguration(String ssid, String password, WifiCipher cipher) {
        WifiConfiguration tempConfig = new WifiConfiguration();
        tempConfig.allowedAuthAlgorithms.clear();
        tempConfig.allowedGroupCiphers.clear();
        tempConfig.allowedKeyManagement.clear();
        tempConfig.allowedPairwiseCiphers.clear();
        tempConfig.allowedProtocols.clear();
        tempConfig.SSID = "\"" + ssid + "\"";

        if (cipher == WifiCipher.WIFICIPHER_NOPASS) {
            tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (cipher == WifiCipher.WIFICIPHER_WEP) {
            if (!TextUtils.isEmpty(password)) {
                // A key of 10, 26 or 58 hex digits is stored bare as a hex key; any other key is
                // quoted so it is taken as text, e.g. abcde becomes "abcde".
                if (isValidWepKey(password))
                {
                    tempConfig.wepKeys[0] = password;
                } else {
                    tempConfig.wepKeys[0] = "\"" + password + "\"";
                }
            }
            tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            tempConfig.wepTxKeyIndex = 0;
        }
        if (cipher == WifiCipher.WIFICIPHER_WPA) {
            // The passphrase is quoted for the same reason; TKIP and CCMP are both allowed as
            // group and pairwise ciphers, so either WPA or WPA2 access points can match.
            tempConfig.preSharedKey = "\"" + password + "\"";
            tempConfig.hiddenSSID = true;
            tempConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            tempConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            tempConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            tempConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            tempConfig.status = WifiConfiguration.Status.ENABLED;
        }
        return tempConfig;
    }

    private boolean enableWifi() {
        boolean bEnable = true;
        if (!wifiManager.isWifiEnabled()) {
            // When Wi-Fi is already on this returns true without calling setWifiEnabled; otherwise
            // the platform's answer to the request is passed on.
            bEnable= wifiManager.setWifiEnabled(true);
        }
        return bEnable;
    }

    private boolean isSsidInScanResults(String ssidTarget){
        if(TextUtils.isEmpty(ssidTarget)){
            return false;
        }
        List<ScanResult> scanResults = scanNetworks(); // wifiManager 不会自动扫描，需要手动触发
        if(scanResults==null){
            return false;
        }
        for (ScanResult scanResult : scanResults) {
            String ssid = scanResult.SSID;
            // Scan result SSIDs are unquoted, so ssidTarget is compared as given, exactly and
            // case-sensitively.
            if(!TextUtils.isEmpty(ssid)&&ssid.equals(ssidTarget)){
                return  true;
            }
        }
        return false;

    }

    /**
     * 获取扫描结果
     */
    private List<ScanResult> scanNetworks() {
        // startScan is asynchronous, so the results read right after it may come from an earlier
        // scan; the one-second retry loop in connectNetwork picks up later ones.
        wifiManager.startScan();// 手动启动无线扫描

        List<ScanResult> scanResults=wifiManager.getScanResults();

        // A null list is only logged with a reason chosen from the Wi-Fi state; the caller treats
        // null as the SSID not being found.
        if(scanResults==null){
            final int wifiStateCurrent = wifiManager.getWifiState();
            if(wifiStateCurrent== WifiManager.WIFI_STATE_ENABLED){
                Logger.d(TAG,"当前区域没有无线网络");
            }else if(wifiStateCurrent== WifiManager.WIFI_STATE_ENABLING){
                Logger.d(TAG,"WiFi正在开启，请稍后重新点击扫描");
            }else{
                Logger.d(TAG,"WiFi没有开启，无法扫描-->"+wifiStateToString(wifiStateCurrent));
            }
        }

        return scanResults;
    }

    /**
     * Cases 0 to 4 map to the WifiManager state constants named in each string; any other value is
     * echoed back.
     */
    private String wifiStateToString(int wifiStateCurrent) {
        switch (wifiStateCurrent){
            case 0:
                return "WifiManager.WIFI_STATE_DISABLING";
            case 1:
                return "WifiManager.WIFI_STATE_DISABLED";
            case 2:
                return "WifiManager.WIFI_STATE_ENABLING";
            case 3:
                return "WifiManager.WIFI_STATE_ENABLED";
            case 4:
                return "WifiManager.WIFI_STATE_UNKNOWN";
            default:
                return "未能解析的wifi状态-->"+wifiStateCurrent;
        }
    }

    /**
     * Only lengths 10, 26 or 58 made entirely of hex digits count as a raw WEP key; 0123456789
     * qualifies, while abcde does not and is used as text.
     */
    private static boolean isValidWepKey(String key) {
        final int len = key.length();
        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if ((len == 10) || (len == 26) || (len == 58)) {
            return isHexString(key);
        } else {
            return false;
        }
    }



    private static boolean isHexString(String s) {
        // Scans from the end and returns false at the first non-hex character; an empty string
        // returns true, though isValidWepKey never passes one.
        for (int i = s.length() - 1; i >= 0; i--) {
            final char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) // 是否16进制字符
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses which branch of createConfiguration fills in the key management and cipher settings.
     */
    public enum WifiCipher {
        /**
         * connectWifi only picks NOPASS or WPA. INVALID sets no key management bits, leaving just
         * the SSID.
         */
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }
}
