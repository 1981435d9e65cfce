/*
 * Relays events from a WelcomeModel to an InputView. Notifications carry configuration text under
 * KEY_ON_CONFIGURATION, and any result confirms. A finished state of zero resets the view, while
 * any other state cancels it, and refresh starts the model.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.contract.SimpleModel;
import com.calbelix.mobileiq.app.model.WelcomeModel;
import com.calbelix.mobileiq.app.contract2.ViewWithAction;
import com.calbelix.mobileiq.app.view.InputView;

public class ConfigurationPresenter extends BasePresenter<InputView, SimpleModel> implements ViewWithAction {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALT = 1;
    public static final int MODE_THIRD = 2;
    public static final int MODE_FOURTH = 3;
    public static final String KEY_ON_CONFIGURATION = "key_on_configuration";

    public ConfigurationPresenter(InputView view) {
        super(view, new WelcomeModel());
    }

    @Override
    protected void onNotify(int code, Bundle data) {
        if(data != null) {
            // A bundle without the key forwards an empty string; a null bundle forwards nothing.
            getView().onInput(data.getString(KEY_ON_CONFIGURATION, ""));
        }
    }

    @Override
    protected void onResult(int state, Bundle data) {
        getView().onConfirm();
    }

    @Override
    protected void onFinished(int state, Bundle data) {
        // Only zero resets; any non-zero state, negative included, cancels.
        if(state != 0) {
            getView().onCancel();
        }else {
            getView().onReset();
        }
    }

    @Override
    public void refresh() {
        getModel().start();
    }
}
