package io.fotoapparat.selector;

import io.fotoapparat.characteristic.LensPosition;

/** Stand-in for fotoapparat's lens position selectors. */
public class LensPositionSelectorsKt {
    public static LensPosition front() {
        return LensPosition.Front;
    }

    public static LensPosition back() {
        return LensPosition.Back;
    }
}
