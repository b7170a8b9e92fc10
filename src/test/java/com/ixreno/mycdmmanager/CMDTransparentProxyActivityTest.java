/*
 * Tests CMDTransparentProxyActivity, which a host starts with a name pattern and which reports
 * through the static globalCMDScannerCallback. In the expected flow the activity posts a
 * single-device association request filtered by the pattern. When the chooser offers its
 * IntentSender, the activity launches it for result with code 2025. An OK result carrying
 * EXTRA_DEVICE is reported 800 ms later on the main thread, after which the association is removed
 * and the activity finishes. Failures map chooser text and missing data to CMDScanState values.
 * The static helpers here (address, loopers, clock, chooser shadow) are shared with the other test
 * classes.
 */
package com.ixreno.mycdmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCompanionDeviceManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CMDTransparentProxyActivityTest {

    /**
     * The device address used by every test class; device() and the GATT lookups in
     * CMDBleManagerTest all key on it.
     */
    static final String MAC = "AA:BB:CC:DD:EE:FF";

    /**
     * A plain list is enough because these callbacks are expected on the main thread.
     */
    final List<String> events = new ArrayList<>();

    /** Records each callback; a found device also tells whether it came on the main thread. */
    final CMDScannerCallback callback = new CMDScannerCallback() {
        @Override
        public void onDeviceFound(String name, String address) {
            events.add(name + " " + address + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onScanFailed(CMDScanState state, String msg) {
            // Records the enum name, its numeric code and the message, for example "TIMEOUT 1
            // discovery_timeout".
            events.add(state + " " + state.code + " " + msg);
        }
    };

    /** Starts the proxy as a host does: callback, then startActivity with the pattern. */
    Activity start(String pattern) {
        Application app = RuntimeEnvironment.getApplication();
        // Assigned before the activity is built, so it is in place whenever the activity reports.
        CMDTransparentProxyActivity.globalCMDScannerCallback = callback;
        app.startActivity(new Intent(app, CMDTransparentProxyActivity.class)
                .putExtra(CMDTransparentProxyActivity.EXTRA_PATTERN, pattern)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Under Robolectric, startActivity only records the intent. It is taken back here, and
        // buildActivity(...).setup() drives the activity through create, start and resume.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CMDTransparentProxyActivity.class, started).setup().get();
    }

    static ShadowCompanionDeviceManager chooser(Activity activity) {
        // The shadow keeps the last association request and callback the activity passed to
        // CompanionDeviceManager.
        return shadowOf(activity.getSystemService(CompanionDeviceManager.class));
    }

    static IntentSender launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // An IntentSender for an empty intent, handed to the chooser callback's onDeviceFound.
        // Tests then read back the launch request the activity made with it.
        return PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    static BluetoothDevice device(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        return device;
    }

    /** The newest looper of a thread so named: the one scan-delay thread, or the notify thread of a test's manager. */
    static Looper looper(String thread) {
        // Java hands out thread ids in increasing order, so the highest id is the most recently
        // created thread. The method returns null when no looper's thread has the name.
        Looper newest = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(thread)
                    && (newest == null || looper.getThread().getId() > newest.getThread().getId())) {
                newest = looper;
            }
        }
        return newest;
    }

    /** Advances the clock and runs what is then due on that thread. */
    static void advance(String thread, long millis) {
        // Moves the shadow clock first, so delayed messages become due before the looper is idled.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(looper(thread)).idle();
    }

    @Test
    public void pickReportsDeviceOnMainThreadAndRemovesAssociation() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager()
                .resolveActivity(new Intent(app, CMDTransparentProxyActivity.class), 0).activityInfo;
        // The proxy must be declared with a translucent, title-less theme in the manifest.
        assertEquals(android.R.style.Theme_Translucent_NoTitleBar, info.getThemeResource());

        Activity activity = start("Dev.*");
        ShadowCompanionDeviceManager cdm = chooser(activity);
        AssociationRequest request = cdm.getLastAssociationRequest();
        // The request must ask for a single device and carry the pattern as its name filter.
        assertTrue(request.isSingleDevice());
        BluetoothDeviceFilter filter = (BluetoothDeviceFilter) request.getDeviceFilters().get(0);
        assertEquals("Dev.*", filter.getNamePattern().pattern());

        // Once the chooser offers a device, the activity is expected to launch the sender with
        // request code 2025.
        cdm.getLastAssociationCallback().onDeviceFound(launcher());
        assertEquals(2025, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // An association is added so its removal can be checked at the end.
        cdm.addAssociation(MAC);
        shadowOf(activity).callOnActivityResult(2025, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device("DevX")));

        // At 799 ms nothing is reported; 1 ms later it is. The main looper is idled as well
        // because the report is posted from CMD-Scan-Delay to the main thread.
        advance("CMD-Scan-Delay", 799);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        advance("CMD-Scan-Delay", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DevX " + MAC + " main=true"), events);
        assertTrue(activity.getSystemService(CompanionDeviceManager.class).getAssociations().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickWithoutConnectPermissionIsReportedWithoutName() {
        Activity activity = start("Dev.*");
        BluetoothDevice device = device("DevX");
        // Makes the device's getters throw SecurityException, as when BLUETOOTH_CONNECT is not
        // granted.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        // The result is delivered with code 2025 directly, without the chooser step first.
        shadowOf(activity).callOnActivityResult(2025, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, device));
        advance("CMD-Scan-Delay", 800);
        shadowOf(Looper.getMainLooper()).idle();
        // The name that could not be read is reported as null, and the address is still given.
        assertEquals(Arrays.asList("null " + MAC + " main=true"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chooserFailureTextMapsToState() {
        // "canceled" maps to USER_CANCEL (2), "discovery_timeout" to TIMEOUT (1), and anything
        // else to UNKNOWN_ERROR (5). A null message is passed on as an empty string, hence the
        // trailing space.
        String[][] cases = {
                {"canceled", "USER_CANCEL 2 canceled"},
                {"discovery_timeout", "TIMEOUT 1 discovery_timeout"},
                {"busy", "UNKNOWN_ERROR 5 busy"},
                {null, "UNKNOWN_ERROR 5 "},
        };
        for (String[] c : cases) {
            events.clear();
            // A fresh activity per case, because each one finishes after reporting.
            Activity activity = start("Dev.*");
            chooser(activity).getLastAssociationCallback().onFailure(c[0]);
            assertEquals(Arrays.asList(c[1]), events);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void okResultWithoutDataOrDeviceFails() {
        Activity activity = start("Dev.*");
        // Null data gives DATA_NULL; data without EXTRA_DEVICE gives DEVICE_NULL. Both finish the
        // activity.
        shadowOf(activity).callOnActivityResult(2025, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());

        activity = start("Dev.*");
        shadowOf(activity).callOnActivityResult(2025, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("DATA_NULL 4 Data is NULL", "DEVICE_NULL 3 Device is NULL"), events);
    }

    @Test
    public void launcherErrorIsUnknownError() {
        Activity activity = start("Dev.*");
        // Makes the activity's IntentSender launch throw.
        shadowOf(activity).setThrowIntentSenderException(true);
        chooser(activity).getLastAssociationCallback().onDeviceFound(launcher());
        assertEquals(1, events.size());
        // The message comes from the thrown exception, so only the state and code prefix is
        // checked.
        assertTrue(events.get(0).startsWith("UNKNOWN_ERROR 5"));
        assertTrue(activity.isFinishing());
    }
}
