package cn.com.ixvodor.extapi.model;

/**
 * A square QR code, width in mm.
 */
public class QrcodeBlock extends Block {
    public float width;
    public String content;
}
