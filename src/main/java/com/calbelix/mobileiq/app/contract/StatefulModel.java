package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

import com.calbelix.mobileiq.constants.DiagnosisKeys;

/**
 * Start and stop with a parked test (restoreState returns it, saveState parks it), with
 * DiagnosisKeys members in scope.
 */
public interface StatefulModel extends ModelBase, DiagnosisKeys {

        public void start();

        public void stop();

        public Bundle restoreState();

        public void saveState();
}
