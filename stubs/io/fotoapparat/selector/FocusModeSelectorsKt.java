package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;

/** Stand-in for fotoapparat's focus mode selectors. */
public class FocusModeSelectorsKt {
    public static FocusMode fixed() {
        return FocusMode.Fixed;
    }
}
