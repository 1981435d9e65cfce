/*
 * Adds requestImage to the ViewWithResult login contract.
 */
package com.calbelix.mobileiq.app.contract2;

public interface ViewWithHandle extends ViewWithResult {
    void requestImage();
}
