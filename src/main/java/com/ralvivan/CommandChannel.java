package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

/**
 * The command table of one vendor. addCommand, send and execute all register a command; the
 * commands were written against all three names.
 */
public interface CommandChannel {
    void addCommand(CommandBean command);

    void send(CommandBean command);

    void execute(CommandBean command);

    CommandBean getCommand(int id);

    /** The command the keep-alive task runs. */
    CommandBean getKeepAliveParam();

    /** The command that reads the device and version info after login. */
    CommandBean getVersionCheckParam();
}
