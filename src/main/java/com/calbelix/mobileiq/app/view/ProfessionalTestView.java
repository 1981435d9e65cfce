package com.calbelix.mobileiq.app.view;

/**
 * The professional network test: test start, stop, progress and completion, the export result
 * code (1 no network, 3 no storage, 4 nothing to export) and the exported file's message. Result
 * bundles arrive through onEvent.
 */
public interface ProfessionalTestView extends BaseView {
    void onTestStart();

    void onTestStop();

    void onProgress(int progress);

    void onTestComplete();

    void onExportResult(int result);

    void showMessage(String message);

    void showToastRes(int resId);
}
