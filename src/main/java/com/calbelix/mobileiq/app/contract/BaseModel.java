/*
 * Adds nothing to ModelBase, for models that need only its members.
 */
package com.calbelix.mobileiq.app.contract;

public interface BaseModel extends ModelBase {

}
