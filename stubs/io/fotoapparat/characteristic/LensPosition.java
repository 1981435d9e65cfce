package io.fotoapparat.characteristic;

/** Stand-in for fotoapparat's LensPosition: which camera of the phone. */
public enum LensPosition {
    Front, Back
}
