/*
 * Adds no members of its own; implementers inherit whatever IntentKeys declares.
 */
package com.calbelix.mobileiq.appconfig;

import com.calbelix.event.IntentKeys;

public interface ApplicationService extends IntentKeys {
}
