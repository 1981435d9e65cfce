package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.util.ArrayList;

/**
 * Command table base: registration under the three channel names, lookups by id and by attribute bits.
 */
public abstract class BaseCommandRegistry implements CommandChannel {
    public abstract void register(CommandBean command);

    public abstract ArrayList<CommandBean> findByAttr(int attr);

    public abstract CommandBean getDevInfoCommand();

    public abstract CommandBean getDefaultCommand();

    /** True when all bits of attr are set in flags. */
    protected boolean hasAttr(int attr, int flags) {
        return (flags & attr) == attr;
    }

    @Override
    public void addCommand(CommandBean command) {
        register(command);
    }

    @Override
    public void send(CommandBean command) {
        register(command);
    }

    @Override
    public void execute(CommandBean command) {
        register(command);
    }

    @Override
    public CommandBean getKeepAliveParam() {
        return getDefaultCommand();
    }

    @Override
    public CommandBean getVersionCheckParam() {
        return getDevInfoCommand();
    }
}
