/*
 * An example host for the library, run under Robolectric:
 *   mvn -B -q test -Dtest=Example -Dpattern='Dev.*' -Dname=DevX -Dmac=AA:BB:CC:DD:EE:FF -Dsend=hello -Dnotify=0102,ff
 * It calls the library as a host app would. Robolectric's shadows play the system's companion-device chooser
 * (ShadowCompanionDeviceManager) and the Bluetooth LE peripheral (ShadowBluetoothGatt); this file answers for them.
 */
package com.ixreno.mycdmmanager;

import static com.ixreno.mycdmmanager.CMDBleManagerTest.CCCD;
import static com.ixreno.mycdmmanager.CMDBleManagerTest.uuid;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.advance;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.chooser;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.launcher;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.looper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCompanionDeviceManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Settings come from -D system properties, with defaults matching the tests. notify is a
     * comma-separated list of hex packets.
     */
    final String pattern = System.getProperty("pattern", "Dev.*");
    final String name = System.getProperty("name", "DevX");
    final String mac = System.getProperty("mac", "AA:BB:CC:DD:EE:FF");
    final String send = System.getProperty("send", "hello");
    final String notify = System.getProperty("notify", "0102,ff");
    /**
     * Set by the last onDeviceFound. It stays null only when the pattern rejected the device in
     * both passes, which skips part c.
     */
    String picked;

    /** The host activity forwards its results to the scanner, as MyCDMScanner asks. */
    public static class HostActivity extends Activity {
        /**
         * Assigned in run() right after the activity is built and before scan(), since
         * onActivityResult dereferences it.
         */
        MyCDMScanner scanner;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result is forwarded; per MyCDMScannerTest, the scanner ignores other request
            // codes and non-OK results.
            scanner.onActivityResult(requestCode, resultCode, data);
        }
    }

    final CMDScannerCallback printer = new CMDScannerCallback() {
        @Override
        public void onDeviceFound(String name, String address) {
            // Both passes share this callback, so picked ends up with the address from whichever
            // pass reported last.
            picked = address;
            System.out.println("  onDeviceFound name=" + name + " address=" + address);
        }

        @Override
        public void onScanFailed(CMDScanState state, String msg) {
            System.out.println("  onScanFailed state=" + state + " code=" + state.code + " msg=" + msg);
        }
    };

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Lets the bond request made by MyCDMScanner succeed, so part b prints BOND_BONDED.
        shadowOf(device).setCreatedBond(true);

        System.out.println("a. CMDTransparentProxyActivity, pattern " + pattern + ", device " + name + " " + mac);
        CMDTransparentProxyActivity.globalCMDScannerCallback = printer;
        app.startActivity(new Intent(app, CMDTransparentProxyActivity.class)
                .putExtra(CMDTransparentProxyActivity.EXTRA_PATTERN, pattern).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity proxy = Robolectric.buildActivity(CMDTransparentProxyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        choose(proxy, device);
        // The proxy's report becomes due 800 ms after the result on CMD-Scan-Delay and is then
        // posted to the main thread, so both loopers must run.
        advance("CMD-Scan-Delay", 800);
        shadowOf(Looper.getMainLooper()).idle();
        // The proxy is expected to have removed the association and to be finishing.
        System.out.println("  activity finished: " + proxy.isFinishing() + ", associations left: "
                + proxy.getSystemService(CompanionDeviceManager.class).getAssociations());

        System.out.println("b. MyCDMScanner in the host's activity");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.scanner = new MyCDMScanner(host, printer);
        host.scanner.scan(pattern);
        // MyCDMScanner reports inside onActivityResult itself, so no clock advance is needed here.
        choose(host, device);
        System.out.println("  bond state: " + device.getBondState() + " (BOND_BONDED is " + BluetoothDevice.BOND_BONDED + ")");

        if (picked == null) {
            System.out.println("c. no device picked: CMDBleManager not started");
            return;
        }
        System.out.println("c. CMDBleManager on " + picked);
        CMDBleManager manager = new CMDBleManager(app);
        manager.setCmdBleCallback(new CMDBleCallback() {
            @Override
            public void onBLEConnected() {
                System.out.println("  onBLEConnected");
            }

            @Override
            public void onBLEDisconnected() {
                System.out.println("  onBLEDisconnected");
            }

            @Override
            public void onBLEReady() {
                System.out.println("  onBLEReady on " + Thread.currentThread().getName());
            }

            @Override
            public void onBLENotify(byte[] v) {
                System.out.println("  onBLENotify " + hex(v));
            }
        });
        // Uppercase fragments; as in CMDBleManagerTest, the manager matches them against the
        // lowercase full UUIDs built below.
        manager.setUUIDs("FFE0", "FFE1", "FFE2");
        System.out.println("  connectMac: " + manager.connectMac(picked));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(picked)).getBluetoothGatts();
        // The last client is the one connectMac just created.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(uuid("ffe2"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The descriptor the manager writes to turn notifications on and off.
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
        notifying.addDescriptor(cccd);
        service.addCharacteristic(notifying);
        shadowOf(gatt).addDiscoverableService(service);
        // The service must exist before the connection is announced.
        shadowOf(gatt).notifyConnection(picked);
        // Expected to print 0100, ENABLE_NOTIFICATION_VALUE in hex.
        System.out.println("  peripheral's CCCD: " + hex(cccd.getValue()));
        // onBLEReady fires 100 ms after setup, on the notify thread.
        advance("CMD-Notify-Thread", 100);

        System.out.println("  writeString(" + send + "): " + manager.writeString(send)
                + ", peripheral received " + hex(shadowOf(gatt).getLatestWrittenBytes()));
        // Pausing lets every packet queue up, so they come out in one onBLENotify, each prefixed
        // by its two-byte little-endian length.
        ShadowLooper notifyLooper = shadowOf(looper("CMD-Notify-Thread"));
        notifyLooper.pause();
        // With the default "0102,ff" this gives {0x01, 0x02} and {(byte) 0xff}, printed merged as
        // 020001020100ff. An odd trailing hex digit is dropped by the integer division, and an
        // empty field gives an empty packet.
        for (String packet : notify.split(",")) {
            byte[] bytes = new byte[packet.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(packet.substring(2 * i, 2 * i + 2), 16);
            }
            notifying.setValue(bytes);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
        }
        notifyLooper.idle();
        // Expected afterwards: the CCCD reads 0000 and writeString returns false.
        manager.disconnect();
        System.out.println("  after disconnect, peripheral's CCCD: " + hex(cccd.getValue())
                + ", writeString: " + manager.writeString(send));
    }

    /** The chooser: offers the device when its name matches the request's filter, else times out. */
    void choose(Activity activity, BluetoothDevice device) {
        ShadowCompanionDeviceManager cdm = chooser(activity);
        // The request's first filter holds the pattern the caller gave.
        BluetoothDeviceFilter filter = (BluetoothDeviceFilter) cdm.getLastAssociationRequest().getDeviceFilters().get(0);
        // A non-matching name produces the "discovery_timeout" failure text. The proxy reports it
        // as TIMEOUT, and MyCDMScanner reports it as UNKNOWN_ERROR.
        if (!filter.matches(device)) {
            cdm.getLastAssociationCallback().onFailure("discovery_timeout");
            return;
        }
        cdm.getLastAssociationCallback().onDeviceFound(launcher());
        // Added so the proxy has an association to remove.
        cdm.addAssociation(device.getAddress());
        // The request code is read back from the last launch instead of being fixed, so the same
        // step serves both the proxy and the host activity.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Null prints as an empty string. %02x formats a byte unsigned, so -1 prints as "ff".
        for (byte b : bytes == null ? new byte[0] : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
