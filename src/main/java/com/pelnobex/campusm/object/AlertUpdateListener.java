/*
 * Single callback that cmApp.updateAlerts invokes from its background thread.
 */
package com.pelnobex.campusm.object;

/** Told when cmApp.updateAlerts() has finished, whether or not the refresh succeeded. */
public interface AlertUpdateListener {
    void onAlertUpdate();
}
