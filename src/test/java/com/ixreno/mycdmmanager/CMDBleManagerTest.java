/*
 * Exercises CMDBleManager against Robolectric's Bluetooth shadows, with each test acting as the
 * peripheral. Each test instance has a fresh manager whose callbacks append strings to events.
 * connect() sets the UUIDs and calls connectMac. It then gives the newest shadow BluetoothGatt a
 * service and a connection, after which the manager turns notifications on and, 100 ms later on
 * its notify thread, reports ready. ready() runs that sequence and clears events, so later
 * assertions see only what the test itself causes. Clock and looper control come from the helpers
 * in CMDTransparentProxyActivityTest.
 */
package com.ixreno.mycdmmanager;

import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.MAC;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.advance;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.looper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CMDBleManagerTest {

    /**
     * Name of the manager's thread that runs onBLEReady and notification delivery; tests find its
     * looper by this name.
     */
    static final String NOTIFY = "CMD-Notify-Thread";
    /**
     * Client Characteristic Configuration descriptor: 0x2902 expanded through the Bluetooth base
     * UUID. The manager writes the enable and disable values to it.
     */
    static final UUID CCCD = uuid("2902");

    /**
     * Synchronized because onBLEReady and onBLENotify run on the notify thread, not on the test
     * thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each test instance builds its own manager and so gets its own notify thread, which is why
     * looper() picks the newest thread of that name.
     */
    final CMDBleManager manager = new CMDBleManager(RuntimeEnvironment.getApplication());
    /**
     * These three are set by connect() and replaced on every call, so they refer to the latest
     * connection's objects.
     */
    BluetoothGattCharacteristic write;
    BluetoothGattCharacteristic notify;
    BluetoothGatt gatt;

    {
        manager.setCmdBleCallback(new CMDBleCallback() {
            @Override
            public void onBLEConnected() {
                events.add("connected");
            }

            @Override
            public void onBLEDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onBLEReady() {
                events.add("ready on " + Thread.currentThread().getName());
            }

            @Override
            public void onBLENotify(byte[] v) {
                events.add("notify " + Arrays.toString(v));
            }
        });
    }

    static UUID uuid(String shortForm) {
        // Expands a 16-bit short form into the Bluetooth base UUID; for example "2902" becomes
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortForm + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * UUID fragments in mixed case, connectMac, then the peripheral (one service with a write and a notify
     * characteristic, the latter with its CCCD) offers its service and brings the link up.
     */
    BluetoothGatt connect() {
        // The fragments differ in case and padding from each other and from the uuid("ffe0") forms
        // below. The later ready and write assertions rely on the manager still matching them.
        manager.setUUIDs("FFE0", "0000FFE1", "ffe2-0000");
        assertTrue(manager.connectMac(MAC));
        // connectMac adds a GATT client to the shadow device. The last one is taken because a
        // second connect() adds another while earlier ones stay in the list.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        notify = new BluetoothGattCharacteristic(uuid("ffe2"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // The service is registered before the connection is announced, so it is already there
        // when the manager reacts to the connection.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        return gatt;
    }

    void ready() {
        connect();
        // 100 ms is the gap between notification setup and onBLEReady, as
        // readyAfterDiscoveryWithNotificationsOnAtDevice checks with 99 + 1.
        advance(NOTIFY, 100);
        // Drops "connected" and the ready event.
        events.clear();
    }

    @Test
    public void connectMacConnectsAndReportsLinkChanges() {
        BluetoothGatt first = connect();
        assertEquals(Arrays.asList("connected"), events);
        // Connecting again while a link exists must close the previous GATT client, as the next
        // assertion checks.
        BluetoothGatt second = connect();
        assertTrue(shadowOf(first).isClosed());
        events.clear();
        // Disconnection on the current client yields exactly one "disconnected".
        shadowOf(second).notifyDisconnection(MAC);
        assertEquals(Arrays.asList("disconnected"), events);
        // A malformed address makes connectMac return false rather than throw.
        assertFalse(manager.connectMac("not a mac"));
    }

    @Test
    public void readyAfterDiscoveryWithNotificationsOnAtDevice() {
        connect();
        // Notifications are already on right after the connection, before any clock advance. They
        // are on both in the local descriptor and in a descriptor write sent to the peripheral.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // At 99 ms ready has not fired; one more millisecond brings it, and the thread name shows
        // it runs on the notify thread.
        advance(NOTIFY, 99);
        assertEquals(Arrays.asList("connected"), events);
        advance(NOTIFY, 1);
        assertEquals(Arrays.asList("connected", "ready on CMD-Notify-Thread"), events);
        assertTrue(manager.writeString("x"));
    }

    @Test
    public void noReadyWhenDiscoveryFails() {
        // Lowercase fragments this time, since this test never reaches discovery success.
        manager.setUUIDs("ffe0", "ffe1", "ffe2");
        assertTrue(manager.connectMac(MAC));
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        // Discovery fails without any notifyConnection, so not even "connected" is expected.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        // Twice the ready delay, to show that no late ready arrives.
        advance(NOTIFY, 200);
        assertTrue(events.isEmpty());
        // Writes are refused when the link never became ready.
        assertFalse(manager.writeString("x"));
    }

    @Test
    public void notificationsArriveMergedWithLengths() {
        ready();
        Looper looper = looper(NOTIFY);
        // Pausing the notify looper queues both packets, so they are delivered in one run.
        shadowOf(looper).pause();
        // 256 bytes, zero except the last, so the length no longer fits in one byte.
        byte[] big = new byte[256];
        big[255] = 4;
        for (byte[] packet : new byte[][] {{1, 2, 3}, big}) {
            notify.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
        shadowOf(looper).idle();
        // Each packet is prefixed by its length as two bytes, low byte first: 3 gives {3, 0} and
        // 256 gives {0, 1}. That makes 2 + 3 + 2 + 256 = 263 bytes, ending with big's 4, all in a
        // single onBLENotify.
        byte[] merged = new byte[263];
        System.arraycopy(new byte[] {3, 0, 1, 2, 3, 0, 1}, 0, merged, 0, 7);
        merged[262] = 4;
        assertEquals(Arrays.asList("notify " + Arrays.toString(merged)), events);
    }

    @Test
    public void writesReachDeviceOnlyWhenReady() {
        // With no connection at all, writes return false.
        assertFalse(manager.writeString("early"));
        ready();
        long before = System.currentTimeMillis();
        assertTrue(manager.writeString("hi"));
        assertArrayEquals("hi".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // getLastWriteDataTime is in seconds since the epoch as a double, so it is bracketed by
        // wall-clock milliseconds / 1000 taken around the write.
        double time = manager.getLastWriteDataTime();
        assertTrue(before / 1000.0 <= time && time <= System.currentTimeMillis() / 1000.0);
        assertTrue(manager.writeBytes(new byte[] {9, 8}));
        // writeBytes stores its value on the write characteristic.
        assertArrayEquals(new byte[] {9, 8}, write.getValue());
        // Null input returns false instead of throwing.
        assertFalse(manager.writeString(null));
        assertFalse(manager.writeBytes(null));
    }

    @Test
    public void disconnectTurnsNotificationsOffAndDropsPending() {
        ready();
        Looper looper = looper(NOTIFY);
        // Packet 7 is queued on the paused notify looper before the disconnect.
        shadowOf(looper).pause();
        notify.setValue(new byte[] {7});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);

        // disconnect must write DISABLE_NOTIFICATION_VALUE both locally and to the peripheral,
        // close the client and refuse further writes.
        manager.disconnect();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue());
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(manager.writeBytes(new byte[] {1}));

        // Packet 8 arrives after disconnect. The expected events hold "disconnected" and then only
        // 8, framed as [1, 0, 8]; the queued 7 never appears.
        notify.setValue(new byte[] {8});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        shadowOf(looper).idle();
        assertEquals(Arrays.asList("disconnected", "notify [1, 0, 8]"), events);
    }
}
