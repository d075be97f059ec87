/*
 * Checks DeviceStats.read against a sticky battery broadcast and a current property, both set
 * through Robolectric. The broadcast gives the plugged state, the temperature in tenths of a
 * degree and the voltage in millivolts. read returns one float per index constant, with NaN where
 * a value cannot be had.
 */
package com.pribevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void readGivesPowerChargingTemperatureAndThermalStatus() {
        sendBattery(0);
        // 850 is small enough to be taken as milliamps: 0.85 A at 3.85 V gives 3.27 W.
        setCurrent(850);
        shadowOf(activity.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);

        float[] stats = DeviceStats.read(activity);

        assertEquals(DeviceStats.COUNT, stats.length);
        assertEquals(3.27f, stats[DeviceStats.WATTS], 0.01f);
        assertEquals(0f, stats[DeviceStats.CHARGING], 0f);
        // 315 tenths is 31.5 degrees.
        assertEquals(31.5f, stats[DeviceStats.BATTERY_CELSIUS], 0.001f);
        // The thermal status comes back as the PowerManager constant turned into a float.
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, stats[DeviceStats.THERMAL_STATUS], 0f);
    }

    @Test
    public void readTakesLargeCurrentsAsMicroampsWhateverTheirSign() {
        sendBattery(0);
        // -850000 microamps is the same 0.85 A, so the result is the same 3.27 W.
        setCurrent(-850000);

        assertEquals(3.27f, DeviceStats.read(activity)[DeviceStats.WATTS], 0.01f);
    }

    @Test
    public void readGivesNoPowerWhileCharging() {
        sendBattery(BatteryManager.BATTERY_PLUGGED_USB);
        setCurrent(850);

        float[] stats = DeviceStats.read(activity);

        // Plugged into USB, so charging is 1 and power is NaN.
        assertTrue(Float.isNaN(stats[DeviceStats.WATTS]));
        assertEquals(1f, stats[DeviceStats.CHARGING], 0f);
    }

    @Test
    public void readLeavesWhatIsUnreadableNaN() {
        // No battery broadcast has been sent yet, so power and temperature are NaN and charging is
        // 0.
        float[] stats = DeviceStats.read(activity);

        assertTrue(Float.isNaN(stats[DeviceStats.WATTS]));
        assertTrue(Float.isNaN(stats[DeviceStats.BATTERY_CELSIUS]));
        assertEquals(0f, stats[DeviceStats.CHARGING], 0f);

        // A broadcast without a temperature, and a current the battery does not report.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
        // BatteryManager gives Integer.MIN_VALUE for a property it does not support.
        setCurrent(Integer.MIN_VALUE);
        stats = DeviceStats.read(activity);

        assertTrue(Float.isNaN(stats[DeviceStats.WATTS]));
        assertTrue(Float.isNaN(stats[DeviceStats.BATTERY_CELSIUS]));
    }

    @Test
    public void sustainedPerformanceModeIsAsThePowerManagerAnswers() {
        PowerManager powerManager = activity.getSystemService(PowerManager.class);

        // Whatever Robolectric's PowerManager answers, read through the same activity.
        assertEquals(powerManager.isSustainedPerformanceModeSupported(),
                DeviceStats.sustainedPerformanceModeSupported(activity));
    }

    private void sendBattery(int plugged) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
    }

    private void setCurrent(int current) {
        shadowOf(activity.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current);
    }
}
