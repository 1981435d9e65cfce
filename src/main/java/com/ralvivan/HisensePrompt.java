package com.ralvivan;

/** Marker in the telnet banner of Hisense ONUs. */
final class HisensePrompt {
    static final String[] prompts = {"Hisense"};
}
