/*
 * Adds ApnController to the login model without members of its own.
 */
package com.calbelix.mobileiq.app.model;

import com.calbelix.mobileiq.app.contract.ApnController;

public class AssistTestLoginModelImpl extends AssistTestLoginModel implements ApnController {

}
