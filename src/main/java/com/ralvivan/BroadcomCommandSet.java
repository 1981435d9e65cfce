package com.ralvivan;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.onu.bean.CommandBean;
import com.ralvivan.support.util.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the Broadcom commands ("mdm getpv/setpv", "ctwan", "active", "epon/gpon status") in a
 * command table, with the device-info, LOID and WAN-list commands its driver and keep-alive need.
 */
class BroadcomCommandSet {
    static final String USER_INFO = "InternetGatewayDevice.X_CT-COM_UserInfo.";

    void install(CommandChannel ch) {
        try {
            new ActivePartitionCommand().execute(ch);
            new ActiveShowCommand().execute(ch);
            new ActiveShowRealCommand().execute(ch);
            new CheckAcsRegisteCommand().execute(ch);
            new GetAcsRegisteCommand().execute(ch);
            new GetBaseMacCommand().execute(ch);
            new ResetStatsCommand().execute(ch);
            new EponRegCommand().sendCommand(ch);
            new GponPasswordCommand().sendCommand(ch);
            new GponRegCommand().sendCommand(ch);
            new GponSnCommand().sendCommand(ch);
            new LoidAuthCommand().sendCommand(ch);
            new PonLlidCommand().sendCommand(ch);
            new TftpUpdateCommand().sendCommand(ch);
            new WanDhcpCommand().sendCommand(ch);
            new WanPppoeCommand().sendCommand(ch);
            new WanStaticCommand().sendCommand(ch);
            new GponAuthStateCommand().send(ch);
            new GponPasswordCommand2().send(ch);
            new GponSnCommand2().send(ch);
            new OmciDebugCommand().send(ch);
            new TcontAllocIdCommand().send(ch);
            new TcontCountCommand().send(ch);
            add(ch, OnuCommand2.EG_GET_DEV_INFO, new MdmParam("InternetGatewayDevice.DeviceInfo.SoftwareVersion", "key_param_dev_info_software_version", false));
            add(ch, OnuCommand2.E_GET_LOID, new MdmParam(USER_INFO + "UserName", "key_param_epon_loid", false));
            add(ch, OnuCommand2.E_SET_LOID, new MdmParam(USER_INFO + "UserName", "key_param_epon_loid", true));
            add(ch, OnuCommand2.EG_GET_WAN_INFO, new WanList());
            add(ch, OnuCommand2.EG_DEL_WAN, new WanDelete());
        } catch (Exception e) {
            Logger.e(BroadcomCommandSet.class.getSimpleName(), e);
        }
    }

    private static void add(CommandChannel ch, OnuCommand2 id, CommandSpec spec) {
        CommandBean bean = new CommandBean();
        bean.setId(id.ordinal());
        bean.setName(id.toString());
        bean.setBuilder(spec);
        bean.setParser(spec);
        ch.addCommand(bean);
    }

    /** Reads ("Param value=...") or writes ("[ 0]" on success) one TR-069 parameter. */
    static final class MdmParam implements CommandSpec {
        private final String path;
        private final String key;
        private final boolean set;

        MdmParam(String path, String key, boolean set) {
            this.path = path;
            this.key = key;
            this.set = set;
        }

        @Override
        public String buildCommand(Map<String, Object> params) {
            if (!set) return "mdm getpv " + path;
            String value = String.valueOf(params.get(key));
            if (!value.matches("[\\w.@:/-]+")) throw new RuntimeException("参数不正确");
            return "mdm setpv " + path + " \"" + value + "\"";
        }

        @Override
        public HashMap<String, Object> parseResponse(String response) throws ParseException {
            if (response == null || response.isEmpty()) throw new ParseException("命令没有返回", 0);
            if (set) return response.contains("[ 0]") ? ResponseUtil.success() : ResponseUtil.failure();
            HashMap<String, Object> map = new HashMap<>();
            for (String line : response.split("\r\n")) {
                if (line.contains("Param value=")) map.put(key, ResponseParser.parseParamValue(line));
            }
            return map;
        }
    }

    /**
     * "ctwan show": one WAN a line, as "index=1 type=pppoe vlan=46 service=INTERNET_TR069
     * username=u status=Connected" (vlan -1 = untagged), under key_param_wan_instance_list.
     */
    static final class WanList implements CommandSpec {
        @Override
        public String buildCommand(Map<String, Object> params) {
            return "ctwan show";
        }

        @Override
        public HashMap<String, Object> parseResponse(String response) throws ParseException {
            if (response == null || response.isEmpty()) throw new ParseException("命令没有返回", 0);
            ArrayList<BeanOnuWanInstance> list = new ArrayList<>();
            for (String line : response.split("\r\n")) {
                if (!line.startsWith("index=")) continue;
                BeanOnuWanInstance wan = new BeanOnuWanInstance();
                for (String field : line.trim().split("\\s+")) {
                    String[] kv = field.split("=", 2);
                    String v = kv.length > 1 ? kv[1] : "";
                    switch (kv[0]) {
                        case "index": wan.setIndex(v); break;
                        case "type": wan.setWanType(OnuEnums.WanType.valueOf("ONU_NET_" + v.toUpperCase())); break;
                        case "vlan":
                            int vlan = Integer.parseInt(v);
                            wan.setVlanMode(vlan < 0 ? OnuEnums.VlanMode.ONU_VLAN_UNTAG : OnuEnums.VlanMode.ONU_VLAN_TAG);
                            wan.setVlanId(vlan);
                            break;
                        case "service":
                            for (String s : v.split("_")) wan.getBusinessTypes().add(OnuEnums.BusinessType.valueOf("ONU_BUSINESS_" + s.toUpperCase()));
                            break;
                        case "username": wan.setUsername(v); break;
                        case "ip": wan.setIp(v); break;
                        case "status": wan.setConnectionStatus(v); break;
                        default: break;
                    }
                }
                list.add(wan);
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("key_param_wan_instance_list", list);
            return map;
        }
    }

    /** "ctwan delete --index N" for key_param_wan_index. */
    static final class WanDelete implements CommandSpec {
        @Override
        public String buildCommand(Map<String, Object> params) {
            return "ctwan delete --index " + Integer.parseInt(String.valueOf(params.get("key_param_wan_index")));
        }

        @Override
        public HashMap<String, Object> parseResponse(String response) {
            return ResponseUtil.parseResult(response);
        }
    }
}
