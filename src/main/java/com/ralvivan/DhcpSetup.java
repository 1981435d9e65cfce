/*
 * Runs a DHCP address request for the current device model and records the result. obtainNetConfig
 * picks one of four flows by Platform model. Each flow restarts the network through Platform, then
 * polls once a second until NetConfigurator reports a valid IP or a poll budget runs out,
 * returning Success or Error_Timeout. Three flows then copy the address, mask, gateway and DNS
 * values into system properties through NetPropsWriter; the ST327A/ST327V2 flow only waits for the
 * IP. The method is static synchronized, so concurrent callers in the process run one flow at a
 * time.
 */
package com.ralvivan;

import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.AddressUtils;
import com.ralvivan.support.util.IpUtils;

class DhcpSetup {

    /**
     * DHCP方式获取IP
     *
     * @return 获取结果
     * @throws DhcpException
     */
    public synchronized static NetConfigurator.DhcpResult obtainNetConfig()
            throws InterruptedException, DhcpException {

        // A model not listed reaches default and throws an Error instead of returning a result;
        // putting default first does not change which case matches.
        switch (Platform.get().getModel()) {
            default:
                throw new Error("当前产品没有对DHCP的操作流程进行指定");
            case ST306B:
            case ST307:
            case ST907:
            case ST317:
                return runLegacyFlow();
            case ST327:
                return runSt327Flow();
            case ST917:
            case ST917Os51WithSeiralportExpander:
            case ST908:
                return runSt917Flow();
            case ST327A:
            case ST327V2:
                return runSt327aFlow();
        }
    }

    private static NetConfigurator.DhcpResult runLegacyFlow()
            throws InterruptedException, DhcpException {
        try {
            NetConfigurator.prepare();
        } catch (DhcpException e) {
            e.printStackTrace();
            throw e;
        }

        // Cached card properties are reset before the network is stopped and restarted, so the
        // polling below reads values from this run.
        NetConfigurator.NcardProps.reset();
        Platform.get().stopNetwork();
        Platform.get().startNetwork();

        // timeout counts failed polls. With "timeout++ > 5", the 7th failed poll returns
        // Error_Timeout, so the wait is about seven seconds.
        int timeout = 0;

        while (true) {
            try {
                Thread.sleep(1000*1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw e;
            }

            String dns[] = new String[2];
            dns[0] = NetConfigurator.NcardProps.getDns1();
            dns[1] = NetConfigurator.NcardProps.getDns2();
            String ip = NetConfigurator.CardInfo.getIp();

            if (ip != null && IpUtils.isValid(ip) && (dns[0].length() > 5 || dns[1].length() > 5)) {
                // 仅当至少有一个dns有效时才写入
                if (IpUtils.isValid(dns[0]) || IpUtils.isValid(dns[1])) {
                    NetConfigurator.setDns(dns[0], dns[1]);
                }
                // After the DNS step, the final values are read back from StNetMnger rather than
                // NcardProps, and those are the values mirrored into properties.
                StNetCfgInfo netCfgInfo = StNetMnger.getNCardProp();

                NetPropsWriter.setNetIp(netCfgInfo.getIP());
                NetPropsWriter.setNetSubmask(netCfgInfo.getNetmask());
                NetPropsWriter.setNetGateway(netCfgInfo.getGateway());
                NetPropsWriter.setNetDns1(netCfgInfo.getDNS1());
                NetPropsWriter.setNetDns2(netCfgInfo.getDNS2());

                return NetConfigurator.DhcpResult.Success;
            } else {
                if (timeout++ > 5) {
                    return NetConfigurator.DhcpResult.Error_Timeout;
                }
            }
        }
    }

    private static NetConfigurator.DhcpResult runSt327Flow()
            throws InterruptedException, DhcpException {
        Platform.get().resetNetwork();
        try {
            NetConfigurator.prepare();
        } catch (DhcpException e) {
            e.printStackTrace();
            throw e;
        }

        // CardInfo and NcardProps are both reset before starting. This flow later reads the IP,
        // mask and gateway from CardInfo and only the DNS values from NcardProps.
        NetConfigurator.CardInfo.reset();
        NetConfigurator.CardInfo.clear();
        NetConfigurator.NcardProps.reset();
        // Unlike the legacy flow, startNetwork is called before stopNetwork here.
        Platform.get().startNetwork();
        Platform.get().stopNetwork();
        int timeout = 0;

        while (true) {
            try {
                Thread.sleep(1000*1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw e;
            }

            if (AddressUtils.isValid(NetConfigurator.CardInfo.getIp())) {
                String dns1 = NetConfigurator.NcardProps.getDns1();
                String dns2 = NetConfigurator.NcardProps.getDns2();
                // The DNS values are passed to setDns with no validity check, unlike the legacy
                // flow.
                NetConfigurator.setDns(dns1, dns2);

                NetPropsWriter.setNetIp(NetConfigurator.CardInfo.getIp());
                NetPropsWriter.setNetSubmask(NetConfigurator.CardInfo.getSubmask());
                NetPropsWriter.setNetGateway(NetConfigurator.CardInfo.getGateway());
                NetPropsWriter.setNetDns1(dns1);
                NetPropsWriter.setNetDns2(dns2);
                return NetConfigurator.DhcpResult.Success;
            } else {
                if (timeout++ > 5) {
                    return NetConfigurator.DhcpResult.Error_Timeout;
                }
            }
        }
    }

    private static NetConfigurator.DhcpResult runSt917Flow()
            throws InterruptedException, DhcpException {
        // This flow refuses to run when the network is not ready, throwing DhcpException before
        // any reset happens.
        if (!Platform.get().isNetworkReady()) {
            throw new DhcpException();
        }
        Platform.get().resetNetwork();
        NetConfigurator.NcardProps.reset();
        Platform.get().startNetwork();
        Platform.get().stopNetwork();
        int timeout = 0;
        while (true) {
            try {
                Thread.sleep(1000*1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw e;
            }
            String ip = NetConfigurator.NcardProps.getIp();
            if (AddressUtils.isValid(ip)) {
                String submask = NetConfigurator.NcardProps.getSubmask();
                String gateway = NetConfigurator.NcardProps.getGateway();
                String dns1 = NetConfigurator.NcardProps.getDns1();
                String dns2 = NetConfigurator.NcardProps.getDns2();
                // All five values come from NcardProps and are saved with saveConfig before being
                // mirrored, so the saved config and the properties hold the same strings.
                NetConfigurator.saveConfig(ip,submask,gateway,dns1,dns2);
                NetPropsWriter.setNetIp(ip);
                NetPropsWriter.setNetSubmask(submask);
                NetPropsWriter.setNetGateway(gateway);
                NetPropsWriter.setNetDns1(dns1);
                NetPropsWriter.setNetDns2(dns2);
                return NetConfigurator.DhcpResult.Success;
            } else {
                if (timeout++ > 5) {
                    return NetConfigurator.DhcpResult.Error_Timeout;
                }
            }
        }
    }

    private static NetConfigurator.DhcpResult runSt327aFlow()
            throws InterruptedException, DhcpException {
        Platform.get().resetNetwork();
        // In this flow, failures from prepare and interrupts during the sleep propagate directly
        // without being printed.
        NetConfigurator.prepare();
        Platform.get().stopNetwork();
        int timeout = 0;

        // 等待取得有效ip
        while (true) {
            Thread.sleep(1000*1);
            String ip = NetConfigurator.NcardProps.getIp();
            if (AddressUtils.isValid(ip)) {
                return NetConfigurator.DhcpResult.Success;
            } else {

                // This budget is larger: the 32nd failed poll returns Error_Timeout, about 32
                // seconds. On success nothing is written to properties.
                if (timeout++ > 30) {
                    return NetConfigurator.DhcpResult.Error_Timeout;
                }
            }
        }
    }

}
