package io.fotoapparat.parameter;

/** Stand-in for fotoapparat's ScaleType: how the preview fits its view. */
public enum ScaleType {
    CenterCrop, CenterInside
}
