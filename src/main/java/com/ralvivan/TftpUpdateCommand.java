/*
 * Builds a TFTP download command for an update image and sends it with a timeout of 170000. The
 * image type flag is chosen from the PON type passed in the params. The image name is checked so
 * it stays a single token before it is formatted into the command. A null channel makes
 * sendCommand do nothing.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * 后台升级的指令（TFTP升级的指令）
 */
class TftpUpdateCommand implements CommandSpec {

    public void sendCommand(CommandChannel commandChannel) throws Exception {
        if (commandChannel != null) {
            CommandBean commandBean = new CommandBean();
            commandBean.setId(OnuCommand2.EG_TFTP_UPDATE_VERSION.ordinal());
            commandBean.setName(OnuCommand2.EG_TFTP_UPDATE_VERSION.toString());
            commandBean.setCommandType(197122);
            commandBean.setTimeout(170000);
            commandBean.setResponseParser(this);
            commandBean.setCommandBuilder(this);
            try {
                commandChannel.execute(commandBean);
            } catch (Exception e) {
                throw new Exception(e.toString() + ":" + commandBean.getName());
            }
        }
    }

    @Override
    public String buildCommand(Map<String, Object> params) {
        // Both keys must be present. The partition value is cast to OnuState.PonType and the name
        // to String. GPON selects "-t ig" and EPON "-t ie"; for example GPON with "fw.bin" gives
        // "tftp -g -t ig -f fw.bin" followed by the fixed host. Any other type, or a missing key,
        // falls through to the RuntimeException below.
        if (params != null && params.containsKey("key_param_broadcom_partition") && params.containsKey("key_param_broadcom_update_image_name")) {
            OnuState.PonType ponType = (OnuState.PonType) params.get("key_param_broadcom_partition");
            String strImageName = requireSingleArgument((String) params.get("key_param_broadcom_update_image_name"));
            switch (ponType) {
                case GPON:
                    return String.format("tftp -g -t ig -f %s 192.168.2.2", strImageName);
                case EPON:
                    return String.format("tftp -g -t ie -f %s 192.168.2.2", strImageName);
                default:
                    break;
            }
        }

        throw new RuntimeException("没有分区信息");
    }

    @Override
    public HashMap<String, Object> parseResponse(String msg) throws ParseException {
        // The reply text is not inspected: the result map comes from ResponseUtil.parseResult
        // applied to the constant "SUCCESS".
        return ResponseUtil.parseResult("SUCCESS");
    }

    /**
     * Rejects any whitespace, ISO control character or shell separator or substitution character. Null is returned unchecked.
     */
    private static String requireSingleArgument(String value) {
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Every character is tested and the first offending one aborts: "fw.bin" passes,
                // while "fw bin" or "a;b" throws.
                if (Character.isWhitespace(c) || Character.isISOControl(c) || "`$&|;<>()".indexOf(c) >= 0) {
                    throw new RuntimeException("参数包含无效字符");
                }
            }
        }
        return value;
    }
}
