package cn.com.ixvodor.extapi.imp;

/**
 * The preview dialog's buttons: print the given number of copies, or cancel.
 */
public interface IPrintPreviewCallback {
    void OnPrintAction(int copies);

    void OnCancelAction();
}
