package com.ralvivan;

import android.text.TextUtils;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 光猫状态查询命令
 */
class GponAuthStateCommand implements CommandSpec {
    /**
     * Flags 65793 = 0x10101, which the registry logs as GPON, statistic and get.
     */
    public void send(CommandChannel commandChannel) throws Exception {
        if (commandChannel == null) return;
        CommandBean item = new CommandBean();
        item.setId(OnuCommand2.G_GET_LOID_AUTH.ordinal());
        item.setName(OnuCommand2.G_GET_LOID_AUTH.toString());
        item.setFlags(65793);
        item.setTimeout(17000);
        item.setParser(this);
        item.setBuilder(this);
        commandChannel.execute(item);
    }

    @Override
    public HashMap<String,Object> parseResponse(String response) throws ParseException {
        HashMap<String,Object> parsed = new HashMap<>();
        if (TextUtils.isEmpty(response)) throw new ParseException("命令没有返回", 0);

        // Only the first line containing "Param value=" is used, because the loop stops after it.
        // With no such line the map comes back empty and holds no auth-state key.
        String[] replies = response.split("\r\n");
        for (String s : replies) {
            if (TextUtils.isEmpty(s)) continue;
            if (s.contains("Param value=")) {
                int num = Integer.parseInt(ResponseUtil.extractValue(s,"="));
                // Codes 0 to 5 map one-to-one onto auth states. Any other code is reported as
                // AUTH_INIT, the same as 0.
                switch (num) {
                    case 0:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_INIT);
                        break;
                    case 1:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_SUCCESS);
                        break;
                    case 2:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_LOID_NOT_EXIST);
                        break;
                    case 3:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_PASSWORD_ERROR);
                        break;
                    case 4:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_LOID_CONFLICT);
                        break;
                    case 5:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_REGISTER_COMPLETE);
                        break;
                    default:
                        parsed.put("key_param_gpon_auth_state", OnuEnums.GponAuthState.AUTH_INIT);
                }

                break;
            }
        }
        return parsed;
    }

    @Override
    public String buildCommand(Map<String, Object> data) {
        // This is a read-only query, so the data map is ignored.
        return "mdm getpv InternetGatewayDevice.X_ITU_T_ORG.G_984_4.EquipmentManagement.LOID.AuthenticationStates";
    }
}
