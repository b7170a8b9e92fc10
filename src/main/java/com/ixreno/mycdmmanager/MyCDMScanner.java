/*
 * Runs the same Companion Device Manager association flow from a host Activity: scan shows the
 * system chooser through that activity, which must forward its onActivityResult here. A selected
 * device is stored in pendingDevice and handed to resumePendingAction, which starts bonding and
 * reports the name and address to the CMDScannerCallback. Association failures reach the callback
 * as UNKNOWN_ERROR, while problems with the returned result are only logged.
 */
package com.ixreno.mycdmmanager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.util.Log;

import java.util.UUID;
import java.util.regex.Pattern;

class MyCDMScanner {

    private static final String TAG = "MyCDMScanner";
    /**
     * Must equal the request code the host forwards; onActivityResult ignores any other value.
     */
    private static final int REQ_CODE = 2025;
    private static final int PERMISSION_REQ_CODE = 999;

    private final CompanionDeviceManager cdm;
    private final Activity activity;
    private CMDScannerCallback callback;

    private BluetoothDevice pendingDevice = null;  // 暂存的待处理设备
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar, notifyChar;
    private UUID UUID_SERVICE;
    private UUID UUID_WRITE;
    private UUID UUID_NOTIFY;

    /**
     * With this constructor callback stays null, so results are only logged.
     */
    public MyCDMScanner(Activity activity) {
        this.activity = activity;
        this.cdm = activity.getSystemService(CompanionDeviceManager.class);
    }

    public MyCDMScanner(Activity activity, CMDScannerCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.cdm = activity.getSystemService(CompanionDeviceManager.class);
    }

    public void scan(String pattern) {
        Log.d(TAG, "Start scan, pattern = " + pattern);

        // pattern is a regular expression on device names; Pattern.compile throws on null or
        // invalid input.
        BluetoothDeviceFilter filter = new BluetoothDeviceFilter.Builder()
                .setNamePattern(Pattern.compile(pattern))
                .build();

        AssociationRequest.Builder builder = new AssociationRequest.Builder()
                .addDeviceFilter(filter)
                .setSingleDevice(true);

        AssociationRequest request = builder.build();

        cdm.associate(request, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                Log.d(TAG, "Device picker shown");
                try {
                    // The chooser result goes to the host activity, whose onActivityResult has to
                    // pass its arguments to this class.
                    activity.startIntentSenderForResult(
                            chooserLauncher, REQ_CODE,
                            null, 0, 0, 0
                    );
                } catch (Exception e) {
                    // A launch failure is only logged; the callback is not told.
                    Log.e(TAG, "Launcher error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                Log.e(TAG, "Scan failed: " + error);
                if (callback != null) {
                    callback.onScanFailed(CMDScanState.UNKNOWN_ERROR, error == null ? "" : error.toString());
                }
            }
        }, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: req=" + requestCode + " result=" + resultCode);

        // Other request codes and non-OK results are ignored, so the host may forward every
        // result.
        if (requestCode != REQ_CODE || resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            Log.e(TAG, "Data is NULL!");
            return;
        }

        BluetoothDevice device = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);

        if (device == null) {
            Log.e(TAG, "EXTRA_DEVICE is NULL!");
            return;
        }

        Log.d(TAG, "User selected device: " + device.getAddress());
        pendingDevice = device;
        resumePendingAction();
    }

    /**
     * 继续处理已选择的设备：发起配对并回调设备信息
     */
    public void resumePendingAction() {
        // Once a device has been consumed, a further call only logs, since the field is cleared
        // below.
        if (pendingDevice == null) {
            Log.e(TAG, "resumePendingAction: pendingDevice NULL");
            return;
        }

        BluetoothDevice d = pendingDevice;
        pendingDevice = null; // clear
        String name = null;

        // getName and createBond share one try: if getName throws, bonding is skipped and name
        // stays null; if createBond throws, the name already read is kept.
        try {
            name = d.getName();
            Log.d(TAG, "Continue action on device: " + name + " / " + d.getAddress());

            // 发起配对
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // createBond starts bonding asynchronously; its outcome is not awaited before the
                // callback.
                d.createBond();
            }
        } catch (SecurityException se) {
            // When the permission is missing, only a log entry is written and the device is still
            // reported, with a null name when it couldn't be read.
            Log.e(TAG, "SecurityException: BLUETOOTH_CONNECT permission missing when createBond()");
        }

        Log.i(TAG,"device.getAddress:"+d.getAddress());
        if (callback != null) {
            // The address is reported even when the name could not be read.
            callback.onDeviceFound(name, d.getAddress());
        }
    }
}
