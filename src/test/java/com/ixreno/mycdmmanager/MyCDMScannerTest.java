/*
 * Tests MyCDMScanner running inside an ordinary host activity, with each test calling
 * scanner.onActivityResult the way a host forwards results. Before each test, a new host and
 * scanner are built and a scan for "Dev.*" is started, leaving an association request with the
 * chooser shadow. Unlike the proxy activity, the scanner is expected to report synchronously, with
 * no delay, and to bond the picked device. Every chooser failure text maps to UNKNOWN_ERROR.
 */
package com.ixreno.mycdmmanager;

import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.MAC;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.chooser;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.device;
import static com.ixreno.mycdmmanager.CMDTransparentProxyActivityTest.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCDMScannerTest {

    /**
     * A plain list is enough because the scanner calls back on the test thread during each call.
     */
    final List<String> events = new ArrayList<>();
    Activity host;
    MyCDMScanner scanner;

    @Before
    public void scan() {
        // A bare Activity suffices because the tests pass results to the scanner themselves.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        scanner = new MyCDMScanner(host, new CMDScannerCallback() {
            @Override
            public void onDeviceFound(String name, String address) {
                events.add(name + " " + address);
            }

            @Override
            public void onScanFailed(CMDScanState state, String msg) {
                events.add(state + " " + msg);
            }
        });
        scanner.scan("Dev.*");
    }

    @Test
    public void pickBondsAndReportsDevice() {
        AssociationRequest request = chooser(host).getLastAssociationRequest();
        assertTrue(request.isSingleDevice());
        chooser(host).getLastAssociationCallback().onDeviceFound(launcher());
        // The code is read back from the launch rather than assumed.
        int requestCode = shadowOf(host).getLastIntentSenderRequest().requestCode;
        BluetoothDevice device = device("DevX");
        // Lets the shadow accept the scanner's bond request, so the state below reads BOND_BONDED.
        shadowOf(device).setCreatedBond(true);

        scanner.onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertEquals(Arrays.asList("DevX " + MAC), events);
    }

    @Test
    public void pickWithoutConnectPermissionIsReportedWithoutName() {
        BluetoothDevice device = device("DevX");
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        // Code 2025 is accepted directly, even without a chooser launch first.
        scanner.onActivityResult(2025, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device));
        // The name cannot be read without permission, so it is reported as null while the address
        // is kept.
        assertEquals(Arrays.asList("null " + MAC), events);
    }

    @Test
    public void otherRequestCodesAndNonOkResultsAreIgnored() {
        Intent data = new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device("DevX"));
        // Another request code, and a non-OK result with the right code, each produce no callback
        // at all, not even a failure.
        scanner.onActivityResult(1, Activity.RESULT_OK, data);
        scanner.onActivityResult(2025, Activity.RESULT_CANCELED, data);
        assertTrue(events.isEmpty());
    }

    @Test
    public void chooserFailureIsUnknownError() {
        // Both texts map to UNKNOWN_ERROR, including "discovery_timeout", which the proxy maps to
        // TIMEOUT. A null message arrives as an empty string.
        chooser(host).getLastAssociationCallback().onFailure("discovery_timeout");
        chooser(host).getLastAssociationCallback().onFailure(null);
        assertEquals(Arrays.asList("UNKNOWN_ERROR discovery_timeout", "UNKNOWN_ERROR "), events);
    }
}
