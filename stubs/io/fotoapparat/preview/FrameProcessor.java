package io.fotoapparat.preview;

/** Stand-in for fotoapparat's FrameProcessor: sees each preview frame. */
public interface FrameProcessor {
    void process(Frame frame);
}
