package cn.com.ixvodor.extapi.imp;

/**
 * The text the scan dialog decoded.
 */
public interface IScanCodeCallback {
    void scanResult(String result);
}
