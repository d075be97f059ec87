/*
 * Drives each plugin once through a Robolectric activity and prints what happened, so the output
 * reads as a walkthrough instead of being checked by asserts. It first gives the display three
 * modes, then posts a sticky battery broadcast and a current reading, because DisplayRate and
 * DeviceStats read these through the activity. Touches go through the window callback that
 * KeyboardTouchHaptics installs, and sounds are judged by the shadow pool that loaded last. Each
 * NativeFiles call starts NativeFilesActivity. answerPicker builds that activity, hands it the
 * chosen document and waits until the copy thread's answer reaches onDone.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;

import ch.ateo.displayrate.DisplayRate;
import ch.ateo.nativefiles.NativeFiles;
import ch.ateo.nativefiles.NativeFilesActivity;
import com.calrivex.KeyboardTouchHaptics;
import com.pribevel.DeviceStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.ShadowAssetSoundPool;

/**
 * Plays the game engine's part: a running activity whose scripts call each plugin, with the phone's
 * display modes, battery and document picker given the way the phone would give them. Start it
 * with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Last answer given to onDone. Each NativeFiles call overwrites both fields, so the pick print
     * shows pick's answer and not save's.
     */
    private String answeredPath;
    private boolean answeredFailed;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so its window and display
        // exist before any plugin is called.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Display display = activity.getDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // All three modes share the current resolution, and the first keeps the current id, so all
        // three count. Of 60, 90 and 120, only 120 is a multiple of 40, so request(40) is expected
        // to choose id current + 2.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(current.getModeId(), width, height, 60f),
                new Display.Mode(current.getModeId() + 1, width, height, 90f),
                new Display.Mode(current.getModeId() + 2, width, height, 120f));

        // Sticky, so it stays readable after the send. Temperature is in tenths of a degree and
        // voltage in millivolts, which gives 31.5 C and, with the current below, 0.85 A × 3.85 V ≈
        // 3.27 W. Plugged 0 means running on battery, so a power figure is given.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850));
        // Negative microamps. DeviceStatsTest expects the sign to be ignored and values this large
        // to be taken as microamps.
        shadowOf(activity.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -850000);

        System.out.println("DisplayRate.supportedRates: " + Arrays.toString(DisplayRate.supportedRates(activity)));
        DisplayRate.request(activity, 40);
        System.out.println("DisplayRate.request(40): preferredDisplayModeId "
                + activity.getWindow().getAttributes().preferredDisplayModeId);

        float[] stats = DeviceStats.read(activity);
        System.out.println("DeviceStats.read: watts " + stats[DeviceStats.WATTS]
                + ", charging " + stats[DeviceStats.CHARGING]
                + ", battery " + stats[DeviceStats.BATTERY_CELSIUS] + " C"
                + ", thermal status " + stats[DeviceStats.THERMAL_STATUS]
                + ", thermal headroom " + stats[DeviceStats.THERMAL_HEADROOM]);
        System.out.println("DeviceStats.sustainedPerformanceModeSupported: "
                + DeviceStats.sustainedPerformanceModeSupported(activity));

        // 1000 is the edge of the keyboard region: in KeyboardTouchHapticsTest a touch at y 1500
        // taps and one at 999 does not.
        KeyboardTouchHaptics.install(activity, 1000f);
        // The final false keeps the plugin's own samples. With true the pool stays silent and the
        // system's key click is used instead.
        KeyboardTouchHaptics.enableSound(activity, "key_down.wav", "key_up.wav", 0.8f, false);
        // Read after install, so this is the plugin's wrapper around the window's own callback.
        Window.Callback callback = activity.getWindow().getCallback();
        callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 1500f, 0));
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // isVibrating is read before any time passes, so the tap from this down is still under
        // way.
        System.out.println("KeyboardTouchHaptics: down touch at y 1500 vibrated " + shadowOf(vibrator).isVibrating()
                + " (" + shadowOf(vibrator).getMilliseconds() + " ms), played key_down.wav " + played(activity, "key_down.wav")
                + ", played key_up.wav " + played(activity, "key_up.wav"));
        // The pool keeps every play until cleared, so key_down still reads as played. Only key_up
        // is printed again.
        callback.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200f, 1500f, 0));
        System.out.println("KeyboardTouchHaptics: its up played key_up.wav " + played(activity, "key_up.wav"));

        File source = new File(activity.getFilesDir(), "notes.txt");
        Files.write(source.toPath(), "Saved by the game.".getBytes(StandardCharsets.UTF_8));
        File document = new File(activity.getFilesDir(), "Documents/notes.txt");
        document.getParentFile().mkdirs();
        // The system's picker would create the chosen document. Here it already exists, empty, for
        // the plugin to write the source over it.
        document.createNewFile();
        // save opens a create-document picker titled with the source's file name, then writes the
        // source into the chosen document.
        NativeFiles.save(activity, source.getPath(), "text/plain", this::onDone);
        answerPicker(activity, Uri.fromFile(document));
        System.out.println("NativeFiles.save: onDone(" + answeredPath + ", " + answeredFailed + "), document holds: "
                + new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));

        // pick copies the chosen document into the app's cache and answers with the copy's path,
        // which the print then reads back.
        NativeFiles.pick(activity, new String[]{"text/plain"}, this::onDone);
        answerPicker(activity, Uri.fromFile(document));
        System.out.println("NativeFiles.pick: onDone(" + answeredPath + ", " + answeredFailed + "), copy holds: "
                + new String(Files.readAllBytes(new File(answeredPath).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Matches NativeFiles.Listener: a path or null, and whether the call failed.
     */
    private void onDone(String path, boolean failed) {
        answeredPath = path;
        answeredFailed = failed;
    }

    /**
     * True once the pool that loaded last has played the sample with exactly this asset's bytes.
     * Plays stay recorded, so a later call also sees earlier plays.
     */
    private static boolean played(Activity activity, String asset) throws Exception {
        try (InputStream input = activity.getAssets().open(asset)) {
            return ShadowAssetSoundPool.latest().wasSamplePlayed(input.readAllBytes());
        }
    }

    /**
     * The phone starts the plugin's activity from the engine's intent and shows the system's
     * document picker, which Robolectric lacks: here the chosen document is handed back directly.
     */
    private void answerPicker(Activity activity, Uri document) throws Exception {
        // The plugin's call started NativeFilesActivity from the game's activity. This takes that
        // intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Setting it up runs its onCreate, which opens the picker for result.
        NativeFilesActivity host = Robolectric.buildActivity(NativeFilesActivity.class, started).setup().get();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        System.out.println("NativeFiles opened " + picker.getAction() + " for " + picker.getType()
                + ", title " + picker.getStringExtra(Intent.EXTRA_TITLE));
        // RESULT_OK with the document as data, the way the picker hands back a choice.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The copy runs on its own thread and answers through the main looper.
        while (!host.isFinishing()) {
            // Sleeping gives the copy thread time to run. idle then runs what it posted to the
            // main looper, which includes the answer and the finish.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
