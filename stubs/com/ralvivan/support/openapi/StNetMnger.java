// Stand-in for the tester box vendor's network manager (the wired network card "NCard" and PPPoE of the box).
// This machine has no such card: the card is down and its properties are empty.
package com.ralvivan.support.openapi;

public class StNetMnger {

    private static final StNetCfgInfo NCARD = new StNetCfgInfo();
    private static final StNetCfgInfo PPPOE = new StNetCfgInfo();

    public static boolean getNCardState() {
        return false;
    }

    public static StNetCfgInfo getNCardProp() {
        return NCARD;
    }

    public static StNetCfgInfo getPPPoEProp() {
        return PPPOE;
    }

    public static void disableNcard() {
    }
}
