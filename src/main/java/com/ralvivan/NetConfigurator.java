package com.ralvivan;

import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.IpUtils;
import com.ralvivan.support.util.SystemProps;

/**
 * Sets up the device's wired network card toward the ONU: a static address written to the card's
 * properties, or DHCP through {@link DhcpSetup} when no address is given.
 */
public final class NetConfigurator {
    public enum Result {Success, Error_ParameterCheck_InvalidIp, Error_Dhcp_Timeout}

    public enum DhcpResult {Success, Error_Timeout}

    /** ip null means DHCP. */
    public static Result configure(String ip, String mask, String gateway, String dns1, String dns2) throws DhcpException {
        if (ip == null) {
            try {
                return DhcpSetup.obtainNetConfig() == DhcpResult.Success ? Result.Success : Result.Error_Dhcp_Timeout;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DhcpException();
            }
        }
        if (!IpUtils.isValid(ip)) return Result.Error_ParameterCheck_InvalidIp;
        Platform.get().startNetwork();
        saveConfig(ip, mask, gateway, dns1, dns2);
        return Result.Success;
    }

    public static boolean setAddress(String ip) {
        if (!IpUtils.isValid(ip)) return false;
        NetPropsWriter.setNetIp(ip);
        return true;
    }

    public static boolean setDns(String dns1, String dns2) {
        if (!IpUtils.isValid(dns1) && !IpUtils.isValid(dns2)) return false;
        NetPropsWriter.setNetDns1(dns1);
        NetPropsWriter.setNetDns2(dns2);
        return true;
    }

    /** Throws when the card is absent, so DHCP cannot run. */
    public static void prepare() throws DhcpException {
        if (!Platform.get().isNetworkReady()) throw new DhcpException();
    }

    public static void saveConfig(String ip, String mask, String gateway, String dns1, String dns2) {
        NetPropsWriter.setNetIp(ip);
        NetPropsWriter.setNetSubmask(mask);
        NetPropsWriter.setNetGateway(gateway);
        NetPropsWriter.setNetDns1(dns1);
        NetPropsWriter.setNetDns2(dns2);
    }

    /** What the DHCP client last obtained for the card ("" when nothing). */
    public static class NcardProps {
        private static final String PREFIX = "dhcp.eth0.";

        public static void reset() {
            for (String key : new String[]{"ipaddress", "mask", "gateway", "dns1", "dns2"}) SystemProps.set(PREFIX + key, "");
        }

        public static String getIp() { return SystemProps.get(PREFIX + "ipaddress"); }

        public static String getSubmask() { return SystemProps.get(PREFIX + "mask"); }

        public static String getGateway() { return SystemProps.get(PREFIX + "gateway"); }

        public static String getDns1() { return SystemProps.get(PREFIX + "dns1"); }

        public static String getDns2() { return SystemProps.get(PREFIX + "dns2"); }
    }

    /** The card's current settings as the device's network manager reports them. */
    public static class CardInfo {
        private static StNetCfgInfo info;

        /** Reads the settings afresh. */
        public static void reset() { info = StNetMnger.getNCardProp(); }

        public static void clear() { info = null; }

        private static StNetCfgInfo info() { return info != null ? info : StNetMnger.getNCardProp(); }

        public static String getIp() { return info().getIP(); }

        public static String getSubmask() { return info().getNetmask(); }

        public static String getGateway() { return info().getGateway(); }
    }
}
