/*
 * Checks PowerSettings against Robolectric's shadows. info() reports the package, a manufacturer
 * family and whether battery optimizations are ignored. open() starts a vendor screen for a known
 * manufacturer and otherwise the app battery settings. openDoze() either asks for the
 * battery-optimization exemption or says it is already granted. exempt() flips the PowerManager
 * shadow's flag for the app package, and ShadowBuild changes the manufacturer between calls.
 */
package mh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** PowerSettings.info, open and openDoze. */
@RunWith(RobolectricTestRunner.class)
public class PowerSettingsTest {
    Activity activity;

    @Before
    public void setUp() {
        TestKit.init();
        // A started activity, so that shadowOf(activity) can capture the intents that open and
        // openDoze start.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void exempt(boolean value) {
        shadowOf((PowerManager) Kernel.context().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("com.mhyy.tts", value);
    }

    @Test
    public void info() throws Exception {
        JSONObject info = new JSONObject(PowerSettings.info());
        assertEquals("com.mhyy.tts", info.getString("package"));
        assertFalse(info.getBoolean("host"));
        assertEquals("android", info.getString("family"));
        assertFalse(info.getBoolean("dozeExempt"));
        exempt(true);
        // Changing the manufacturer changes the family and adds a guide on the next call, so
        // info() reads the build values each time it runs.
        ShadowBuild.setManufacturer("HUAWEI");
        info = new JSONObject(PowerSettings.info());
        assertTrue(info.getBoolean("dozeExempt"));
        assertEquals("huawei", info.getString("family"));
        assertTrue(info.getString("guide").contains("应用启动管理"));
    }

    @Test
    public void openVendorScreenOrAppBatterySettings() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        JSONObject vendor = new JSONObject(PowerSettings.open(activity));
        assertEquals("vendor", vendor.getString("route"));
        // The vendor route starts an explicit component and passes the app package in the
        // package_name extra.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.miui.powerkeeper", shown.getComponent().getPackageName());
        assertEquals("com.mhyy.tts", shown.getStringExtra("package_name"));

        // A manufacturer with no vendor screen falls back to the APP_BATTERY_SETTINGS action with
        // a package: data URI.
        ShadowBuild.setManufacturer("robolectric");
        JSONObject plain = new JSONObject(PowerSettings.open(activity));
        assertEquals("appBattery", plain.getString("route"));
        shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_BATTERY_SETTINGS", shown.getAction());
        assertEquals("package:com.mhyy.tts", shown.getDataString());
    }

    @Test
    public void openDoze() {
        assertEquals("请在系统窗口决定是否允许；此项不等同于厂商无限制", PowerSettings.openDoze(activity));
        // The app is not yet exempt here, so openDoze must launch the system's request for the
        // exemption.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        exempt(true);
        // Once the app is exempt, openDoze returns a different message saying the Android
        // exemption is in place.
        assertEquals("Android 电池优化已豁免；厂商无限制设置仍需另外确认", PowerSettings.openDoze(activity));
    }
}
