package com.ralvivan.support.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the actions that put changed settings back.
 */
public final class ConfigRestorer {
    private static final List<Runnable> actions = new ArrayList<>();

    public static synchronized void register(Runnable... list) {
        Collections.addAll(actions, list);
    }
}
