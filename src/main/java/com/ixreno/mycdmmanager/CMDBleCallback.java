/*
 * Listener through which CMDBleManager reports connection, readiness and batched notification
 * data.
 */
package com.ixreno.mycdmmanager;

public interface CMDBleCallback {
    void onBLEConnected();

    void onBLEDisconnected();

    void onBLEReady();

    void onBLENotify(byte[] v);
}
