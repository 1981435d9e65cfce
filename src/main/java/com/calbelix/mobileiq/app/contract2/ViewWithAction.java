package com.calbelix.mobileiq.app.contract2;

public interface ViewWithAction extends BaseView {

    /**
     * Only refresh is declared; this contract has no matching stop.
     */
    void refresh();
}
