/*
 * Listener receiving a chosen device's name and address, or a failure state with message.
 */
package com.ixreno.mycdmmanager;

public interface CMDScannerCallback {
    void onDeviceFound(String  name,String address);
    void onScanFailed(CMDScanState state,String msg);
}
