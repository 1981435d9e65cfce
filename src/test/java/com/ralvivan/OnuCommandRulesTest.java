package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.onu.bean.OnuConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnuCommandRulesTest {

    /** Records the steps applyConfig takes. */
    static class Recorder extends BaseOnuCommand {
        final List<String> calls = new ArrayList<>();

        @Override
        public boolean sendHeartbeat() {
            return true;
        }

        @Override
        public boolean setWanConfig(String a, String b, String c) {
            calls.add("sn " + a + "|" + b + "|" + c);
            return true;
        }

        @Override
        public boolean setLoid(String mac) {
            calls.add("mac " + mac);
            return true;
        }

        @Override
        public boolean setWanCredentials(String name, String user, String pwd, String vlanTag, String vlanPri) {
            calls.add("wan " + name);
            return true;
        }
    }

    @Test
    public void applyConfigSplitsThePasswordAndChecksLoidAndMac() throws Exception {
        Recorder r = new Recorder();
        OnuConfig c = new OnuConfig();
        c.pppoePassword = "ABCD1234";
        c.loid = "0123456789";
        c.pppoeAccount = "00:11:22:33:44:55";
        c.wanSettings.name = "w1";
        assertTrue(r.applyConfig(c));
        assertEquals(List.of("sn ABCD|1234|0123456789", "mac 00:11:22:33:44:55", "wan w1"), r.calls);

        r.calls.clear();
        c.loid = "12345";
        assertFalse(r.applyConfig(c));
        assertEquals(List.of(), r.calls);

        r.calls.clear();
        c.loid = null;
        c.pppoeAccount = "00-11-22-33-44-5Z";
        r.applyConfig(c);
        assertEquals(List.of("sn ABCD|1234|null", "wan w1"), r.calls);
    }

    @Test
    public void registryKeepsIdsInRangeAndFindsByAttributes() {
        CommandRegistry registry = new CommandRegistry();
        new BroadcomCommandSet().install(registry);
        assertEquals(OnuCommand2.EG_GET_WAN_INFO.name(), registry.getKeepAliveParam().getName());
        assertEquals(OnuCommand2.EG_GET_DEV_INFO.name(), registry.getVersionCheckParam().getName());
        CommandBean outside = new CommandBean();
        outside.setId(OnuCommand2.END.ordinal());
        assertThrows(IllegalArgumentException.class, () -> registry.register(outside));
        assertThrows(IllegalArgumentException.class, () -> registry.getCommand(OnuCommand2.BEGIN.ordinal()));
        ArrayList<CommandBean> gponGets = registry.findByAttr(0x10001);
        assertTrue(gponGets.stream().anyMatch(b -> b.getId() == OnuCommand2.G_GET_GPON_REG.ordinal()));
        assertTrue(gponGets.stream().allMatch(b -> (b.getFlags() & 0x10001) == 0x10001));
    }

    @Test
    public void vendorRepliesParseIntoTheKeysTheDriversRead() throws Exception {
        assertEquals("00:11:22:AA:BB:CC", new GetMacCommand().parseResponse("get tag: 00 11 22 aa bb cc tag end").get("key_param_epon_mac"));

        HashMap<String, Object> sn = new GponSnCommand().parseResponse("Param value=ABCD12345678\r\n");
        assertEquals("ABCD", sn.get("key_param_gpon_sn_prefix"));
        assertEquals("12345678", sn.get("key_param_gpon_sn"));
        assertTrue(new GponSnCommand().parseResponse("Param value=ABCD123\r\n").isEmpty());

        HashMap<String, Object> tr069 = new Tr069EntryCommand().parseResponse("Inform_Status=8\r\nAcsConnStatus=2\r\n");
        assertEquals(Tr069State.InformStatus.REPORTED_SUCCESS, tr069.get("key_param_tr069_inform_state"));
        assertEquals(Tr069State.ConnState.CONN_REQ_SUCCESS, tr069.get("key_param_tr069_conn_state"));
        assertEquals(Tr069State.ServiceStatus.ITMS_ISSUED_SUCCESS,
                new DeviceAccountCommand().parseResponse("registerStatus=0\r\nregisterResult=1\r\n").get("key_param_tr069_service_status"));

        assertEquals(OnuEnums.GponRegState.REG_OPERATION, new GponRegCommand().parseResponse("ONU state: O5").get("key_param_gpon_reg_state"));
        assertThrows(ParseException.class, () -> new GponRegCommand().parseResponse(""));
        assertEquals(OnuBeans.RegisterState.FAILED, ((OnuBeans.RegisterProgress) new GetAcsRegisteCommand()
                .parseResponse("regState: FAILED\r\nONU > ").get("key_param_onu_registe_progress")).getState());
        assertEquals(false, new WanPppoeCommand().parseResponse("ctwan add FAIL: missing option").get("key_exec_result"));
    }

    @Test
    public void pppoeAccountsWithShellSeparatorsAreRefusedBeforeTheCommandLine() {
        BeanOnuWanInstance wan = new BeanOnuWanInstance();
        wan.setUsername("user1");
        wan.setPassword("pw1;reboot");
        Map<String, Object> params = Map.of("key_param_wan_instance", wan);
        assertThrows(RuntimeException.class, () -> new WanPppoeCommand().buildCommand(params));
        assertThrows(RuntimeException.class, () -> new WanPppoeCommand2().buildCommand(params));
        wan.setPassword("pw1");
        assertTrue(new WanPppoeCommand2().buildCommand(params).endsWith(" user1 pw1 "));
    }

    @Test
    public void ddmiPowersWithZeroDigitsKeepTheirValue() throws Exception {
        HashMap<String, Object> ddmi = new DdmiCommand().parseResponse("txPower: -10.05\r\nrxPower: -20.03\r\n");
        assertEquals("-10.050 dBm", ddmi.get("key_param_tx_power"));
        assertEquals("-20.030 dBm", ddmi.get("key_param_rx_power"));
        assertEquals("-- dBm", new DdmiCommand().parseResponse("rxPower: 0.00\r\n").get("key_param_rx_power"));
    }
}
