// Stand-in for the PDA maker's platform check. This machine is not that PDA, so the check answers
// false and ONUHelper's Pda platform stays closed.
package com.ralvivan.support.openapi;

public final class ApiInfo {
    public static boolean isPlatformCompatible() {
        return false;
    }
}
