/*
 * Runs a Companion Device Manager association from an invisible activity that passes touches
 * through: it reads a device-name regular expression from the launching intent, shows the system
 * device chooser, and reports the outcome through the static globalCMDScannerCallback. The
 * listener must be set before the activity starts, because the callback, error and device paths
 * all end in finishSafely, which clears it. Association failures are mapped to CMDScanState
 * values. A chosen device is reported on the UI thread after an 800 ms delay on a shared
 * background thread, after which its association is removed.
 */
package com.ixreno.mycdmmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.List;
import java.util.regex.Pattern;

public class CMDTransparentProxyActivity extends Activity {

    private static final String TAG = "CMDTransparentProxyActivity";


    public static final String EXTRA_PATTERN = "pattern";
    /**
     * Ties the chooser launch in onDeviceFound to the check in onActivityResult.
     */
    private static final int REQ_CODE = 2025;

    private CompanionDeviceManager cdm;

    /**
     * Static so launching code can set it before starting the activity; read on the UI and
     * background threads and reset to null by finishSafely.
     */
    public static CMDScannerCallback globalCMDScannerCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen transparent
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // FLAG_NOT_TOUCHABLE lets touches pass to windows below, so this activity takes no input
        // itself.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Scan
        String pattern = getIntent().getStringExtra(EXTRA_PATTERN);
        cdm = getSystemService(CompanionDeviceManager.class);
        scan(pattern);
    }

    /**
     * Last failure state and message mapped in onFailure.
     */
    private CMDScanState currentState = CMDScanState.UNKNOWN_ERROR;
    private String errorStr = "";
    // 用于延迟处理选择结果的后台线程
    private static final HandlerThread wrapperThread = new HandlerThread("CMD-Scan-Delay");

    static {
        // Started once per process in this static initializer; the thread and wrapperHandler are
        // shared by every instance.
        wrapperThread.start();
    }

    /**
     * finishSafely removes all pending work on this shared handler, including a delayed result
     * posted by another instance.
     */
    private static Handler wrapperHandler = new Handler(wrapperThread.getLooper());

    public void scan(String pattern) {

        @SuppressLint("InlinedApi")
        CompanionDeviceManager.Callback callback = new CompanionDeviceManager.Callback() {

            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {//失败的时候不会执行这里
                    // Shows the system chooser; the selection comes back through onActivityResult
                    // with REQ_CODE.
                    startIntentSenderForResult(
                            chooserLauncher, REQ_CODE,
                            null, 0, 0, 0
                    );
                } catch (Exception e) {
                    Log.e(TAG, "Launcher error: " + e.getMessage());
                    if (globalCMDScannerCallback != null) {// 未知崩溃
                        globalCMDScannerCallback.onScanFailed(CMDScanState.UNKNOWN_ERROR, e.getMessage());
                    }
                    finishSafely();
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                //  "discovery_timeout"
                //  "canceled"
                String err = (error == null) ? "" : error.toString();
                errorStr = err;
                if ("canceled".equals(err)) {
                    currentState = CMDScanState.USER_CANCEL;
                } else if ("discovery_timeout".equals(err)) {//系统选择器超时
                    currentState = CMDScanState.TIMEOUT;
                } else {
                    currentState = CMDScanState.UNKNOWN_ERROR;
                }

                // 映射为扫描状态回调
                if (globalCMDScannerCallback != null) {
                    // Each case reports the state it switched on, together with the raw error
                    // text.
                    switch (currentState) {
                        case USER_CANCEL:
                            globalCMDScannerCallback.onScanFailed(CMDScanState.USER_CANCEL, errorStr);
                            break;
                        case TIMEOUT:
                            globalCMDScannerCallback.onScanFailed(CMDScanState.TIMEOUT, errorStr);
                            break;
                        default:
                            globalCMDScannerCallback.onScanFailed(CMDScanState.UNKNOWN_ERROR, errorStr);
                    }
                }
                finishSafely();
            }
        };

        BluetoothDeviceFilter filter = new BluetoothDeviceFilter.Builder()
                .setNamePattern(Pattern.compile(pattern))
                .build();

        AssociationRequest request = new AssociationRequest.Builder()
                .addDeviceFilter(filter)
                .setSingleDevice(true)
                .build();

        // The result arrives through callback's onDeviceFound or onFailure.
        cdm.associate(request, callback, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQ_CODE) return;

        // Non-OK results end handling here, with no scanner callback.
        if (resultCode != RESULT_OK) {
            // 用户取消 / 超时
            return;
        }

        if (data == null) {
            Log.d(TAG, "onActivityResult DATA NULL");
            if (globalCMDScannerCallback != null) {
                globalCMDScannerCallback.onScanFailed(CMDScanState.DATA_NULL, "Data is NULL");
            }
            finishSafely();
            return;
        }

        // The chosen device arrives as a BluetoothDevice parcelable under EXTRA_DEVICE.
        BluetoothDevice device = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);

        if (device == null) {
            // systems Error
            Log.d(TAG, "onActivityResult device NULL");
            if (globalCMDScannerCallback != null) {
                globalCMDScannerCallback.onScanFailed(CMDScanState.DEVICE_NULL, "Device is NULL");
            }
            finishSafely();
            return;
        }

        // The 800 ms wait runs on the background thread; only the listener call moves to the UI
        // thread, while disassociation and finishing continue in the background.
        wrapperHandler.postDelayed(() -> {
            // finishSafely() 会清空全局回调，先取出再切到主线程
            final CMDScannerCallback scannerCallback = globalCMDScannerCallback;
            runOnUiThread(() -> {
                if (scannerCallback != null) {
                    String name = null;
                    try {
                        name = device.getName();
                    } catch (SecurityException se) {
                        // Without BLUETOOTH_CONNECT the name can't be read; the device is still reported.
                        Log.e(TAG, "SecurityException: BLUETOOTH_CONNECT permission missing when getName()");
                    }
                    scannerCallback.onDeviceFound(name, device.getAddress());
                }
            });

            // 解除与该设备的关联
            List<String> associations = cdm.getAssociations();
            // getAssociations returns address strings; comparison ignores letter case.
            for (String a : associations) {
                if (a.equalsIgnoreCase(device.getAddress())) {
                    cdm.disassociate(a);
                    Log.d("CMD", "Disassociated " + a);
                }
            }
            finishSafely();
        }, 800L);
    }

    private void finishSafely() {
        // 避免滞留Activity + Handler 泄漏
        wrapperHandler.removeCallbacksAndMessages(null);
        // Each launch needs the static listener set again after this.
        globalCMDScannerCallback = null;

        // isFinishing keeps a second finish from running when more than one path reaches here.
        if (!isFinishing()) {
            finish();
            overridePendingTransition(0, 0); // 无动画
        }
    }
}
