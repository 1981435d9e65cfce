package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.universal.WwCommon;

/**
 * The end of a label print: success, or the reason it failed.
 */
public interface IPrintLabelCallback {
    void OnPrintSuccessEvent();

    void OnPrintErrorEvent(WwCommon.PrintResult printResult);
}
