package cn.com.ixvodor.extapi.model;

/**
 * An element of a label, placed at x, y (mm from the label's top left corner).
 */
public abstract class Block {
    public float x;
    public float y;
    /** Shrinks the content to fit its box. */
    public boolean needResize;
}
