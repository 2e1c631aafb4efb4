package com.jalrilio.door.lock.common;

/**
 * Marks the settings holder; PreferencesHelper implements it.
 */
public interface PrefConstants {
}
