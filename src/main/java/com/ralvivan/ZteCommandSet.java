package com.ralvivan;

import com.ralvivan.support.util.Logger;

/**
 * Registers the ZTE commands ("sendcmd 71 ...", "setmac") in a command table.
 */
class ZteCommandSet {
    void install(CommandChannel ch) {
        try {
            new GetMacCommand().execute(ch);
            new GetPonMacStatCommand().execute(ch);
            new TraceOamOnCommand().execute(ch);
            new TraceOmciOnCommand().execute(ch);
            new TraceOmciOffCommand().execute(ch);
            new TraceTablelistOnCommand().execute(ch);
            new TraceTr069OnCommand().execute(ch);
            new TraceTr069OffCommand().execute(ch);
            new WanBridgeCommand().execute(ch);
            new WanDhcpCommand2().execute(ch);
            new WanMacCommand().execute(ch);
            new WanPppoeCommand2().execute(ch);
            new WanStaticCommand2().execute(ch);
        } catch (Exception e) {
            Logger.e(ZteCommandSet.class.getSimpleName(), e);
        }
    }
}
