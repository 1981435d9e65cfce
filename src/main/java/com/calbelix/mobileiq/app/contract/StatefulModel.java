package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

import com.calbelix.mobileiq.constants.DiagnosisKeys;

/**
 * Same methods as StateModel, with DiagnosisKeys members in scope.
 */
public interface StatefulModel extends ModelBase, DiagnosisKeys {

        public void start();

        public void stop();

        public Bundle saveState();

        public void restoreState();
}
