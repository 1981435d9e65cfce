package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.util.Map;

/** Runs the WAN list as the keep-alive command. */
class BroadcomKeepAliveTask extends KeepAliveTask {
    BroadcomKeepAliveTask(OnuEventListener listener, OnuCommandSession session, CommandBean command) {
        super(listener, session, command);
    }

    @Override
    protected boolean answered(Map<String, Object> reply) {
        return reply != null && reply.containsKey("key_param_wan_instance_list");
    }
}
