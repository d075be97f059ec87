/*
 * Samples battery power, charging state, battery temperature and thermal state into a float array
 * of COUNT slots addressed by the index constants, and separately reports sustained performance
 * mode support. read queries the sticky battery broadcast, BatteryManager and PowerManager on each
 * call and keeps no state between calls.
 */
package com.pribevel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

/**
 * Reads battery and thermal stats into an array indexed by the constants below.
 */
public final class DeviceStats {

    public static final int WATTS = 0;
    public static final int CHARGING = 1;
    public static final int BATTERY_CELSIUS = 2;
    public static final int THERMAL_STATUS = 3;
    public static final int THERMAL_HEADROOM = 4;
    public static final int COUNT = 5;

    private DeviceStats() {}

    /**
     * Returns false when the power service is unavailable.
     */
    public static boolean sustainedPerformanceModeSupported(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isSustainedPerformanceModeSupported();
    }

    // Entries that cannot be read stay NaN. Power is only measured while not
    // charging; thermal entries need API 29 and 30 respectively.
    public static float[] read(Context context) {
        float[] out = new float[COUNT];
        // NaN marks unreadable entries, so callers can tell missing data from a real zero.
        for (int i = 0; i < out.length; i++) out[i] = Float.NaN;

        boolean charging = false;
        int batteryVoltageMv = -1;
        // A null receiver returns the current sticky battery intent without registering anything.
        Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Any nonzero plug type counts as charging.
            charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            int tenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
                    Integer.MIN_VALUE);
            // The temperature comes in tenths of a degree, so 312 becomes 31.2 °C.
            if (tenths != Integer.MIN_VALUE) out[BATTERY_CELSIUS] = tenths / 10f;
            batteryVoltageMv = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

            BatteryManager bm = (BatteryManager) context.getSystemService(
                    Context.BATTERY_SERVICE);
            if (!charging && bm != null && batteryVoltageMv > 0) {
                int current = bm.getIntProperty(
                        BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                // MIN_VALUE marks an unsupported property and zero gives no usable reading, so
                // both leave WATTS as NaN.
                if (current != Integer.MIN_VALUE && current != 0) {
                    // Small values are taken as milliamps, larger ones as microamps.
                    double magnitude = Math.abs(current);
                    // For example, 850 is read as 0.85 A, and 850000 is also 0.85 A; at 3900 mV
                    // either gives about 3.3 W.
                    double amps = magnitude < 20_000
                            ? magnitude / 1000.0 : magnitude / 1_000_000.0;
                    out[WATTS] = (float) (amps * batteryVoltageMv / 1000.0);
                }
            }
        }
        // CHARGING is 0, not NaN, when the battery intent is missing.
        out[CHARGING] = charging ? 1f : 0f;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                out[THERMAL_STATUS] = pm.getCurrentThermalStatus();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A forecast of 0 seconds asks for the current headroom.
                out[THERMAL_HEADROOM] = pm.getThermalHeadroom(0);
            }
        }
        return out;
    }

}
