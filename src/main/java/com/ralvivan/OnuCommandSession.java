package com.ralvivan;

import com.ralvivan.support.onu.bean.CommandBean;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the vendor's registered commands over the logged-in telnet session.
 */
public class OnuCommandSession {
    /** Key of the command (an {@link OnuCommand2}) in a parameter map given to {@link #execute(HashMap)}. */
    public static final String KEY_COMMAND = "key_command";
    private static final int DEFAULT_TIMEOUT = 10000;

    private final OnuEventListener listener;
    private final TelnetSession session;
    private final CommandChannel channel;

    public OnuCommandSession(OnuEventListener listener, TelnetSession session, CommandChannel channel) {
        this.listener = listener;
        this.session = session;
        this.channel = channel;
    }

    /** A parameter map naming the command, with key/value pairs after it. */
    public static HashMap<String, Object> params(OnuCommand2 id, Object... keyValues) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(KEY_COMMAND, id);
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Builds the command's text from params, sends it and returns its parsed reply. */
    public HashMap<String, Object> execute(CommandBean command, Map<String, Object> params) throws IOException, ParseException {
        if (command == null) throw new IOException("command not supported by this ONU");
        String text = command.getBuilder().buildCommand(params);
        String reply = session.execute(text, command.getTimeout() > 0 ? command.getTimeout() : DEFAULT_TIMEOUT);
        return command.getParser().parseResponse(reply);
    }

    /**
     * Runs the command named under {@link #KEY_COMMAND} with the map as its parameters. A command the
     * vendor lacks gives key_exec_result false with key_exec_failed_detail.
     */
    public HashMap<String, Object> execute(HashMap<String, Object> params) throws IOException, ParseException {
        OnuCommand2 id = (OnuCommand2) params.get(KEY_COMMAND);
        CommandBean command = channel.getCommand(id.ordinal());
        HashMap<String, Object> result;
        if (command == null) {
            result = TextParser.failureResult();
            result.put("key_exec_failed_detail", id + " not supported");
        } else {
            result = execute(command, params);
        }
        if (listener != null) listener.onBatchDone(result);
        return result;
    }
}
