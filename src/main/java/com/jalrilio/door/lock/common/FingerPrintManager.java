/*
 * Checks, through the AndroidX compat wrapper, whether fingerprint unlocking is possible on this
 * device, needing both detected hardware and an enrolled fingerprint.
 */
package com.jalrilio.door.lock.common;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class FingerPrintManager {

    /**
     * True only when the device has fingerprint hardware and at least one fingerprint enrolled.
     */
    public static boolean canUseFingerprint(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
