/*
 * Base for ONU command sets: it holds the shared OnuManager2 executor and carries out the
 * multi-step workflows on top of single-step hooks. Those workflows apply a full config, replace
 * the WAN instances and replace the PPPoE instance. In this class the hooks do nothing and return
 * false or null. A subclass overrides hooks such as setLoid, setWanCredentials, getWanInstances,
 * addWanInstance and clearValue, and can send parameter maps through runCommand or
 * checkExecResult, which use the executor's result map.
 */
package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.BeanOnuConfig;
import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.util.FormatChecker;
import com.ralvivan.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseOnuCommand implements OnuCommand {

    /**
     * Taken from the OnuManager2 singleton at construction, so every command object sends through
     * the same manager.
     */
    private OnuManager2 executor = null;

    public BaseOnuCommand() {
        super();
        executor = OnuManager2.getInstance();
    }


    public String getOnuId() throws Exception {
        return null;
    }

    public OnuEnums.State getState() throws Exception {
        return OnuEnums.State.UNKNOWN;
    }

    /**
     * 执行完成以后检测结果
     */
    protected boolean checkExecResult(HashMap<String, Object> params) throws Exception {
        // Success means the result map has key_exec_result set to true. A null map or one without
        // the key counts as failure, and a false result logs the key_exec_failed_detail text
        // together with the parameters.
        HashMap<String, Object> result = runCommand(params);
        if (result != null && result.containsKey("key_exec_result")) {
            Logger.debug("BaseOnuCmdUtil", "返回的结果" + result.toString());
            boolean rsp = (boolean) result.get("key_exec_result");
            if (!rsp) {
                String reason = (String) result.get("key_exec_failed_detail");
                Logger.error("BaseOnuCmdUtil", params.toString() + " 设置失败-->" + reason);
            }
            return rsp;
        } else {
            return false;
        }
    }

    /**
     * 发送指令
     */
    protected HashMap<String, Object> runCommand(HashMap<String, Object> params) throws Exception {
        return executor.sendCommands(params);
    }

    /**
     * Runs the steps in a fixed order and stops early in only two cases, both returning false
     * before anything is sent. One is a null config. The other is a PPPoE password of 5 to 15
     * characters paired with a LOID that is neither empty nor exactly 10 characters. The results
     * of every step but the last are ignored, so the return value reflects setWanCredentials
     * alone.
     */
    public boolean applyConfig(BeanOnuConfig config) throws Exception {
        if (config == null) {
            return false;
        }
        boolean rsp = false;
        // The returned ID is not used.
        getOnuId();
        String pppoeAccount = config.pppoeAccount;
        String pppoePassword = config.pppoePassword;
        String loid = config.loid;
        // The first four characters and the rest are passed separately
        if (!TextUtils.isEmpty(pppoePassword) && pppoePassword.length() < 16 && pppoePassword.length() > 4) {
            if (TextUtils.isEmpty(loid) || loid.length() == 10) {
                setWanConfig(pppoePassword.substring(0, 4), pppoePassword.substring(4), loid);
            } else {
                return false;
            }
        }
        // An account of 17 or more characters that FormatChecker accepts is sent through setLoid.
        if (!TextUtils.isEmpty(pppoeAccount) && pppoeAccount.length() >= 17 && FormatChecker.isValid(pppoeAccount)) {
            setLoid(pppoeAccount);
        }

        setPartition(config.getPonType());
        // config.wanSettings is dereferenced here and in the last step, so it must be non-null.
        clearPair(config.wanSettings.pairKey, config.wanSettings.pairValue);

        setLoidPassword(config.authLoid, config.authPassword);

        rsp = setWanCredentials(config.wanSettings.name, config.wanSettings.user, config.wanSettings.pwd,
                config.wanSettings.vlanTag, config.wanSettings.vlanPri);

        return rsp;
    }

    public boolean setPair(String key, String value) throws Exception {
        return false;
    }

    public HashMap<String, Object> getOptions() throws Exception {
        return null;
    }

    public HashMap<String, Object> getStatus() throws Exception {
        return null;
    }

    public HashMap<String, Object> getInfo() throws Exception {
        return null;
    }

    public boolean isReady() throws Exception {
        return false;
    }

    public boolean checkState(OnuEnums.State state) throws Exception {
        return false;
    }

    public String getVersion() throws Exception {
        return null;
    }

    public String getSerial() throws Exception {
        return null;
    }

    public ArrayList<BeanOnuWanInstance> getWanInstances() throws Exception {
        return null;
    }

    public OnuEnums.WanState getWanState() throws Exception {
        return null;
    }

    public OnuEnums.GponRegState getRegState() throws Exception {
        return null;
    }

    public OnuEnums.DeviceInfo getDeviceInfo() throws Exception {
        return null;
    }

    public HashMap<String, Object> getParams() throws Exception {
        return null;
    }

    public boolean setLoid(String loid) throws Exception {
        return false;
    }

    public boolean setLoidPassword(String loid, String password) throws Exception {
        return false;
    }

    public boolean setWanConfig(String acc1, String acc2, String acc3) throws Exception {
        return false;
    }

    public boolean setWanCredentials(String name, String user, String pwd, String vlanTag, String vlanPri) throws Exception {
        return false;
    }

    /**
     * Clears, by index, every instance that getWanInstances reports before adding the new ones, so
     * getWanInstances must return a list here. Only the result of the last addWanInstance is
     * returned; an empty instances list returns false after the clearing.
     */
    public boolean applyWanInstances(ArrayList<BeanOnuWanInstance> instances) throws Exception {
        ArrayList<BeanOnuWanInstance> srcins = getWanInstances();
        for (BeanOnuWanInstance srcin : srcins) {
            clearValue(srcin.getIndex());
        }
        boolean rsp = false;
        for (BeanOnuWanInstance ins : instances) {
            rsp = addWanInstance(ins);
        }
        return rsp;
    }

    public BeanOnuWanInstance findInstance(String name) throws Exception {
        return null;
    }

    /**
     * Returns the first PPPoE instance in list order, or null when there is none.
     */
    public BeanOnuWanInstance findPppoeInstance() throws Exception {
        ArrayList<BeanOnuWanInstance> srcins = getWanInstances();
        for (BeanOnuWanInstance srcin : srcins) {
            if (srcin.getWanType() == OnuEnums.WanType.ONU_NET_PPPOE) {
                return srcin;
            }
        }
        return null;
    }

    public boolean addWanInstance(BeanOnuWanInstance instance) throws Exception {
        return false;
    }

    public boolean applyPppoeInstance(BeanOnuWanInstance instance) throws Exception {
        // Only a PPPoE instance is accepted; null or another WAN type throws
        // IllegalArgumentException before anything is cleared.
        if (instance == null || instance.getWanType() != OnuEnums.WanType.ONU_NET_PPPOE) {
            throw new IllegalArgumentException();
        } else {
            ArrayList<BeanOnuWanInstance> instances = getWanInstances();
            for (BeanOnuWanInstance ins : instances) {
                // An existing PPPoE instance is cleared only when it carries the internet business
                // type, so PPPoE instances without it stay beside the new one.
                if (ins.getWanType() == OnuEnums.WanType.ONU_NET_PPPOE
                        && ins.getBusinessTypes().contains(OnuEnums.BusinessType.ONU_BUSINESS_INTERNET)) {
                    clearValue(ins.getIndex());
                }
            }
            return addWanInstance(instance);
        }
    }

    public boolean setPartition(OnuState.PonType type) throws Exception {
        return false;
    }

    public boolean clearState() throws Exception {
        return false;
    }

    public boolean isEnabled() throws Exception {
        return false;
    }

    public boolean clearPartition(OnuState.PonType type) throws Exception {
        return false;
    }

    public boolean clearValue(String index) throws Exception {
        return false;
    }

    public boolean clearPair(String key, String value) throws Exception {
        return false;
    }
}
