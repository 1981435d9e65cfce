/*
 * Joins the start/stop Controller contract with the login calls of ApnPresenter.
 */
package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.Controller;

public interface ApnController
        extends Controller, ApnPresenter {
}
