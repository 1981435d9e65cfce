package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.util.Map;

class ZteKeepAliveTask extends KeepAliveTask {
    ZteKeepAliveTask(OnuEventListener listener, OnuCommandSession session, CommandBean command) {
        super(listener, session, command);
    }

    @Override
    protected boolean answered(Map<String, Object> reply) {
        return reply != null && !reply.isEmpty();
    }
}
