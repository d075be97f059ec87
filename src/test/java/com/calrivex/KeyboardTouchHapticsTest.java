/*
 * Checks KeyboardTouchHaptics through the window callback it installs: which touches give a
 * vibration tap, which play the down and up key samples, and that every touch still reaches the
 * activity. tapped() reads the vibrator's shadow and moves the main looper's clock 50 ms. played()
 * reads and clears what the last loaded pool played. Each check therefore sees only what came
 * after the one before it. event() builds touches with one pointer per y, so a case can put
 * several fingers at chosen heights.
 */
package com.calrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;

import standin.ShadowAssetSoundPool;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTouchHapticsTest {

    /**
     * ACTION_POINTER_DOWN with 1 in the pointer index bits, meaning the second finger goes down.
     * SECOND_POINTER_UP below is built the same way.
     */
    private static final int SECOND_POINTER_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_POINTER_UP =
            MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Counts the touches that reach the window's own callback. */
    public static class GameActivity extends Activity {
        /**
         * Counted before super, so touches the plugin passes through are counted whether or not
         * they tapped.
         */
        int touches;

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            touches++;
            return super.dispatchTouchEvent(event);
        }
    }

    private Activity activity;
    private byte[] downSample;
    private byte[] upSample;

    // KeyboardTouchHaptics keeps its settings and sounds in statics for the whole process, so every
    // case that touches runs in this one test.
    @Test
    public void touchesInTheRegionGiveTapsAndKeySounds() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity = game;
        KeyboardTouchHaptics.install(game, 1000f);
        Window.Callback callback = game.getWindow().getCallback();
        // A second install on the same activity keeps the same callback, so the plugin never wraps
        // its own wrapper.
        KeyboardTouchHaptics.install(game, 1000f);
        assertSame(callback, game.getWindow().getCallback());

        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        assertTrue(tapped());
        // 999 lies just outside the region that starts at 1000, so no tap.
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 999f));
        assertFalse(tapped());
        // A further finger is judged by its own y.
        callback.dispatchTouchEvent(event(SECOND_POINTER_DOWN, 500f, 1500f));
        assertTrue(tapped());
        callback.dispatchTouchEvent(event(SECOND_POINTER_DOWN, 1500f, 500f));
        assertFalse(tapped());
        // Lowering the region to 400 brings y 500 inside it.
        KeyboardTouchHaptics.setRegion(400f);
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 500f));
        assertTrue(tapped());
        KeyboardTouchHaptics.setHapticsEnabled(false);
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        assertFalse(tapped());
        KeyboardTouchHaptics.setHapticsEnabled(true);
        // All six touches above reached GameActivity, including the ones that tapped and the one
        // made with haptics off.
        assertEquals(6, game.touches);

        KeyboardTouchHaptics.setRegion(1000f);
        KeyboardTouchHaptics.enableSound(game, "key_down.wav", "key_up.wav", 1f, false);
        downSample = asset("key_down.wav");
        upSample = asset("key_up.wav");
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        assertEquals("down", played());
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1500f));
        assertEquals("up", played());

        // Only the finger whose down played gives an up, wherever it lifts.
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 500f));
        callback.dispatchTouchEvent(event(SECOND_POINTER_DOWN, 500f, 1500f));
        assertEquals("down", played());
        // ACTION_POINTER_UP with no index bits lifts pointer index 0, the first finger, so there
        // is no up sound.
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 500f, 1500f));
        assertEquals("", played());
        // Its only pointer again has index and id 0, not the finger that played.
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200f));
        assertEquals("", played());
        // Pointer index 1, id 1, lifts at y 200, outside the region, and still plays its up.
        callback.dispatchTouchEvent(event(SECOND_POINTER_UP, 500f, 200f));
        assertEquals("up", played());

        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        // The cancel drops the pending up, so the following up plays nothing and only the down is
        // heard.
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 1500f));
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1500f));
        assertEquals("down", played());

        KeyboardTouchHaptics.disableSound();
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1500f));
        assertEquals("", played());

        // The system's key click leaves the pool silent.
        KeyboardTouchHaptics.enableSound(game, "key_down.wav", "key_up.wav", 1f, true);
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        callback.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1500f));
        assertEquals("", played());
        // Haptics still run while the pool stays silent.
        assertTrue(tapped());

        // The activity made anew, as on rotation, installs again and gets its own wrapper.
        KeyboardTouchHaptics.enableSound(game, "key_down.wav", "key_up.wav", 1f, false);
        // recreate() gives a new instance, whose touch counter starts at 0.
        GameActivity recreated = Robolectric.buildActivity(GameActivity.class).setup().recreate().get();
        KeyboardTouchHaptics.install(recreated, 1000f);
        recreated.getWindow().getCallback().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1500f));
        assertEquals("down", played());
        // Only this activity's own callback saw the touch.
        assertEquals(1, recreated.touches);
    }

    @Test
    public void tapGivesOneTap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardTouchHaptics.tap(activity);
        assertTrue(tapped());
    }

    @Test
    public void repeatTapsAreHeldToOnePer90Ms() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardTouchHaptics.repeatTap(activity);
        assertTrue(tapped());
        // Each tapped() call moves the clock 50 ms. The second repeat comes 50 ms after the first
        // and is held back. The third, at 100 ms, is past 90 and taps.
        KeyboardTouchHaptics.repeatTap(activity);
        assertFalse(tapped());
        KeyboardTouchHaptics.repeatTap(activity);
        assertTrue(tapped());
    }

    // Whether a tap is under way; then lets 50 ms pass, so that it ends before the next check.
    private boolean tapped() {
        // Read before the clock moves, so a tap given just now counts.
        boolean vibrating = shadowOf(activity.getSystemService(Vibrator.class)).isVibrating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return vibrating;
    }

    // Which key samples played since the last call.
    private String played() {
        ShadowAssetSoundPool pool = ShadowAssetSoundPool.latest();
        String played = (pool.wasSamplePlayed(downSample) ? "down" : "") + (pool.wasSamplePlayed(upSample) ? "up" : "");
        // Clears the record so the next call reports only new plays.
        pool.clearPlayed();
        return played;
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    // One pointer a y, with ids from 0.
    private static MotionEvent event(int action, float... ys) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100f;
            coords[i].y = ys[i];
        }
        // Down time and event time are 0, meta and button state 0, precision 1, and device, edge
        // flags, source and flags 0. x is fixed at 100.
        return MotionEvent.obtain(0, 0, action, ys.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
