package io.fotoapparat.configuration;

/** Stand-in for fotoapparat's CameraConfiguration; the stand-in camera has no settings. */
public class CameraConfiguration {
}
