/*
 * Applies a parsed device-info map to the shared OnuState singleton. It stores the software and
 * hardware versions first. It then runs two more registered commands through the inherited
 * cmdExecutor, one for the PON type and one for the extended software version.
 */
package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class DeviceInfoLoader extends VersionChecker {
    public DeviceInfoLoader(OnuCommandSession session, CommandBean cmdBean) {
        super(session, cmdBean);
    }

    @Override
    protected void applyInfo(Map<String, Object> confirmInfo) {
        String systemVersion = (String) confirmInfo.get("key_param_dev_info_software_version");//系统版本
        String deviceItem = (String) confirmInfo.get("key_param_dev_info_hardware_version");

        final OnuState w = OnuState.getInstance();
        w.setSysVersion(systemVersion);
        w.setHardwareVersion(deviceItem);
        String systemExtentVersion = null;
        // Both follow-up commands are looked up on the driver by their CommandType ordinals, so
        // both must already be registered there. The PON type is written as soon as its command
        // returns. If that command throws, the extended-version command is skipped.
        try {
            CommandChannel c = DriverFactory.getDriver();
            {
                Map<String, Object> $ = cmdExecutor.execute(c.getCommand(CommandType.EG_CHECK_PON_TYPE.ordinal()), null);
                w.setPonType((OnuState.PonType) $.get("key_param_dev_info_onutype"));
            }
            {
                Map<String, Object> $ = cmdExecutor.execute(c.getCommand(CommandType.EG_GET_EXTERNAL_VERSION.ordinal()), null);
                systemExtentVersion = (String) $.get("key_param_dev_info_software_ver_extent");
            }
        } catch (ParseException | IOException e) {
            systemExtentVersion = "hsUnknown";
        }
        w.setSysExtendVersion(systemExtentVersion);
    }

}
