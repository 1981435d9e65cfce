package com.ralvivan;

import com.ralvivan.support.util.Logger;

/**
 * Registers the Hisense commands ("tcapi", "prolinecmd", "ponmgr") in a command table.
 */
class HisenseCommandSet {
    void install(CommandChannel ch) {
        try {
            new ActivePartitionCommand2().register(ch);
            new BaseMacCommand().register(ch);
            new DdmiCommand().register(ch);
            new DeviceAccountCommand().register(ch);
            new DeviceInfoCommand().register(ch);
            new ExtendVersionCommand().register(ch);
            new PonTypeCommand().register(ch);
            new Tr069EntryCommand().register(ch);
        } catch (Exception e) {
            Logger.e(HisenseCommandSet.class.getSimpleName(), e);
        }
    }
}
