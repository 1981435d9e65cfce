package com.ralvivan;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Text of one ONU command and the parser of its reply.
 */
public interface CommandSpec {
    String buildCommand(Map<String, Object> params);

    HashMap<String, Object> parseResponse(String response) throws ParseException;
}
