package cn.com.ixvodor.extapi.imp;

/**
 * Marks a synchronous print: SyncPrinterConnectionClass then shows no dialogs and prints on the callback's thread.
 */
public abstract class SyncPrintLabelCallbackClass implements IPrintLabelCallback {
}
