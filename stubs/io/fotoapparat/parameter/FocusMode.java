package io.fotoapparat.parameter;

/** Stand-in for fotoapparat's FocusMode (the stand-in camera has a fixed focus). */
public enum FocusMode {
    Fixed
}
