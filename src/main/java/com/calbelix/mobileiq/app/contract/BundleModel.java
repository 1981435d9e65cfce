/*
 * Model contract whose work starts from a submitted Bundle of input data.
 */
package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

public interface BundleModel extends ModelBase {

    public void startSubmit(Bundle data);
}
