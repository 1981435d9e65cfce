package com.ralvivan;

/** Marker in the telnet banner of Broadcom-based ONUs. */
final class BroadcomPrompt {
    static final String[] prompts = {"Broadcom"};
}
