/*
 * Manages one BLE GATT connection to a device given as a BluetoothDevice or MAC string, finds the
 * write and notify characteristics by UUID substring, and passes notifications to a
 * CMDBleCallback. setUUIDs has to be called before service discovery, because the lowercase UUID
 * fragments are compared at that point. Notification values are buffered under batchLock from the
 * GATT callback and drained on a dedicated handler thread, which merges them into one
 * length-prefixed array per callback. Writes go straight through the stored characteristic and
 * only succeed after discovery found it, while disconnect clears that state and stops the drain
 * loop.
 */
package com.ixreno.mycdmmanager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CMDBleManager {

    private static final String TAG = "CMDBleManager";

    /**
     * Application context, so the manager does not keep a reference to an Activity; used only for
     * connectGatt.
     */
    private final Context context;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Lowercased fragments compared with contains(), so either a full UUID string or any part of
     * one selects a service or characteristic.
     */
    private String serviceUUID;
    private String notifyUUID;
    private String writeUUID;

    // ---- 批量通知机制 ----
    private final Object batchLock = new Object();
    /**
     * Notification payloads waiting to be merged; guarded by batchLock because the GATT callback
     * adds to it while the notify thread drains it.
     */
    private final ArrayList<byte[]> batchBuffer = new ArrayList<>();

    /**
     * Started in the constructor; onBLENotify and onBLEReady are both called on this thread's
     * looper, not on the main thread.
     */
    private HandlerThread notifyThread = new HandlerThread("CMD-Notify-Thread");
    private Handler notifyHandler; // 将在构造函数中初始化

    public CMDBleManager(Context ctx) {
        context = ctx.getApplicationContext();
        notifyThread.start();
        notifyHandler = new Handler(notifyThread.getLooper());
    }

    public CMDBleCallback cmdBleCallback = null;

    public void setCmdBleCallback(CMDBleCallback callback) {
        this.cmdBleCallback = callback;
    }

    /**
     * Each argument is lowercased to match the lowercased UUID strings compared in
     * onServicesDiscovered; a null argument throws NullPointerException.
     */
    public void setUUIDs(String service, String write, String notify) {
        this.serviceUUID = service.toLowerCase();
        this.writeUUID = write.toLowerCase();
        this.notifyUUID = notify.toLowerCase();
    }

    public void connect(BluetoothDevice device) {
        // autoConnect is false, so a direct connection attempt is made; the outcome arrives in
        // gattCallback.onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Returns true once a connection attempt has started, not when it is established;
     * getRemoteDevice throws IllegalArgumentException for a malformed address, which the catch
     * turns into false.
     */
    public boolean connectMac(String mac) {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            Log.w(TAG, "android connectMac：bluetoothAdapter = null；");
            return false;
        }
        // Closes any earlier GATT client first, so this manager holds one connection at a time.
        disconnect();
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            if (device == null) {
                Log.w(TAG, "connectMac：不存在mac连接设备");
                return false;
            } else {
                connect(device);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ----------------------------------------------------
    // 通知批量写入 Runnable
    // ----------------------------------------------------
    private final Runnable processNotifyBatch = new Runnable() {

        // Takes the whole buffer at once and calls onBLENotify outside the lock, so the GATT
        // callback is not held up by the listener.
        @Override
        public void run() {
            try {

                ArrayList<byte[]> batchToSend;

                // 取出缓冲区
                synchronized (batchLock) {
                    // The finally block still reposts after this early return, so once started the
                    // runnable keeps polling every 10 ms until disconnect removes it.
                    if (batchBuffer.isEmpty()) {
                        return;
                    }

                    // 拷贝现场再清空，减少锁占用
                    batchToSend = new ArrayList<>(batchBuffer);
                    batchBuffer.clear();
                }

                // 正式回调给上层
                if (cmdBleCallback != null) {
                    cmdBleCallback.onBLENotify(mergeBatch(batchToSend));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {//保证下一批次正常发送
                // 继续 10ms 后再执行
                notifyHandler.postDelayed(this, 10);
            }
        }
    };

    // 合并批次数据，格式：len + bytes
    private byte[] mergeBatch(List<byte[]> batch) {
        // Each entry becomes a 2-byte little-endian length followed by its bytes; for example
        // entries of 3 and 1 bytes give (3+2)+(1+2)=8 bytes: 03 00 a b c 01 00 d. The listener
        // splits the result by reading these prefixes.
        int totalLen = 0;
        for (byte[] b : batch) {
            totalLen += b.length + 2; // 2字节长度
        }

        byte[] merged = new byte[totalLen];
        int pos = 0;

        for (byte[] b : batch) {
            merged[pos++] = (byte) (b.length & 0xFF);
            merged[pos++] = (byte) ((b.length >> 8) & 0xFF);

            System.arraycopy(b, 0, merged, pos, b.length);
            pos += b.length;
        }
        return merged;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The listener is told first, then service discovery starts; onServicesDiscovered
            // follows asynchronously.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (cmdBleCallback != null) cmdBleCallback.onBLEConnected();
                g.discoverServices();
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (cmdBleCallback != null) cmdBleCallback.onBLEDisconnected();
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery returns here, so onBLEReady is not sent for that connection.
            if (status != BluetoothGatt.GATT_SUCCESS) return;

            for (BluetoothGattService service : g.getServices()) {

                // Only services whose UUID contains the configured fragment are searched; when
                // several characteristics match, the last one iterated is kept.
                if (service.getUuid().toString().toLowerCase().contains(serviceUUID)) {

                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {

                        String uuid = ch.getUuid().toString().toLowerCase();

                        // The two checks are independent, so one characteristic can serve as both
                        // write and notify.
                        if (uuid.contains(writeUUID)) writeCharacteristic = ch;

                        if (uuid.contains(notifyUUID)) {
                            notifyCharacteristic = ch;
                            // The local Android flag, then the device's CCCD, which turns notifications on.
                            g.setCharacteristicNotification(notifyCharacteristic, true);
                            // Without this descriptor only the local flag is set and no descriptor
                            // write is queued.
                            BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(
                                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            if (cccd != null) {
                                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                g.writeDescriptor(cccd);
                            }
                        }
                    }
                }
            }

            // 延迟回调READY
            notifyHandler.postDelayed(() -> {
                // Fires 100 ms later on the notify thread whether or not matching characteristics
                // were found; writeBytes still returns false if no write characteristic was set.
                if (cmdBleCallback != null) cmdBleCallback.onBLEReady();
            }, 100);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {

            // 接收到通知数据
            byte[] value = ch.getValue();

            // The array from getValue is stored by reference; the lock pairs with the drain in
            // processNotifyBatch.
            synchronized (batchLock) {
                batchBuffer.add(value);
            }

            // 避免重复 postDelayed ，防止多次调用
            notifyHandler.removeCallbacks(processNotifyBatch);
            // Removing and then posting drops any queued delayed run, so this batch is drained
            // right away instead of up to 10 ms later.
            notifyHandler.post(processNotifyBatch);
        }

    };

    @SuppressLint("MissingPermission")
    public void disconnect() {

        try {
            // Notifications are switched off on the device only when a notify characteristic was
            // found; that descriptor write is queued just before disconnect and close.
            if (gatt != null && notifyCharacteristic != null) {
                // 1) 关闭通知
                gatt.setCharacteristicNotification(notifyCharacteristic, false);
                // 2) 写入描述符关闭ENABLE_NOTIFICATION
                BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                );
                if (cccd != null) {
                    cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(cccd);
                }
            }
            if (gatt != null) {
                gatt.disconnect();
                // gatt is nulled after close, so later writes and a second disconnect skip the
                // GATT calls.
                gatt.close();
                gatt = null;
            }

            // With these cleared, writeString and writeBytes return false until the next
            // discovery.
            writeCharacteristic = null;
            notifyCharacteristic = null;
            synchronized (batchLock) {
                batchBuffer.clear();
            }
            // Stops the 10 ms drain loop; the next notification restarts it.
            notifyHandler.removeCallbacks(processNotifyBatch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds since the epoch as a fraction, e.g. 1500 ms gives 1.5; set only after a write was
     * issued.
     */
    private double lastWriteDataTime = 0;

    public boolean writeString(String data) {
        try {
            if (data == null) return false;

            if (writeCharacteristic == null || gatt == null) {
                return false;
            }

            // Encodes with the platform default charset.
            byte[] bytes = data.getBytes();
            write(bytes);
            lastWriteDataTime = System.currentTimeMillis() / 1000d;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean writeBytes(byte[] data) {
        try {
            if (data == null) return false;
            if (writeCharacteristic == null || gatt == null) {
                return false;
            }
            write(data);
            lastWriteDataTime = System.currentTimeMillis() / 1000d;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stays 0 until the first writeString or writeBytes call that reaches write.
     */
    public double getLastWriteDataTime() {
        return lastWriteDataTime;
    }

    //todo 改成异步
    @SuppressLint("MissingPermission")
    public void write(byte[] data) {
        if (gatt == null || writeCharacteristic == null) return;
        // writeCharacteristic's result is not returned, so writeString and writeBytes report true
        // once the write has been issued.
        writeCharacteristic.setValue(data);
        gatt.writeCharacteristic(writeCharacteristic);
    }
}
