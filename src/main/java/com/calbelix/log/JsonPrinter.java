/*
 * Pretty-prints a JSON object or array with four-space indentation and logs it line by line at
 * debug level between LogGroup borders.
 */
package com.calbelix.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json format printer
 */
class JsonPrinter {

    static void printJson(String tag, String msg, String headString) {
        String message;

        try {
            // Only a leading '{' or '[' triggers parsing; leading whitespace or invalid JSON logs
            // the raw text instead.
            if (msg.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(msg);
                message = jsonObject.toString(4);
            } else if (msg.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(msg);
                message = jsonArray.toString(4);
            } else {
                message = msg;
            }
        } catch (JSONException e) {
            message = msg;
        }

        LogGroup.printBorder(tag, true);

        // The header becomes the first line, and splitting afterwards makes each line its own
        // entry with the box prefix.
        message = headString + Log2.LINE_SEPARATOR + message;
        String[] lines = message.split(Log2.LINE_SEPARATOR);
        for (String line : lines) {
            Log.d(tag, "║ " + line);
        }

        LogGroup.printBorder(tag, false);
    }

}
