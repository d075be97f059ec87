/*
 * Wraps an activity window's callback so that each finger going down at or below a configured y
 * coordinate triggers a vibration tap and, optionally, a key sound, and then passes the event on
 * unchanged. install replaces the window callback on the UI thread and resolves the vibrator, and
 * every other callback is forwarded to the wrapped one. Settings and playback state live in
 * statics shared by all wrappers. minY and the enable flags are volatile and are read on the touch
 * path without locking, while enableSound, tap, repeatTap and vibrator resolution are synchronized
 * on the class. Up sounds play only for pointers that produced a down sound, tracked in one bit
 * mask.
 */
package com.calrivex;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.io.IOException;

/**
 * Installs a Window.Callback wrapper that gives touches at or below minY:
 *
 * - Per-touch-ACTION haptics
 * - Per-touch-ACTION sounds with independent down/up samples support
 */
public final class KeyboardTouchHaptics implements Window.Callback {

    private static final String TAG = "KeyboardTouchHaptics";

    /**
     * Length in milliseconds of the one-shot fallback vibration, and of the plain vibrate call
     * used when no effect object is set.
     */
    private static final int FALLBACK_TAP_MS = 45;

    /**
     * Minimum gap between allowed repeat taps. For example, repeat calls at 0, 50 and 100 ms
     * vibrate only at 0 and 100.
     */
    private static final long REPEAT_MIN_INTERVAL_MS = 90;

    /**
     * Starts at Float.MAX_VALUE so no ordinary touch coordinate reaches it until install or
     * setRegion sets a bound.
     */
    private static volatile float minY = Float.MAX_VALUE;
    
    private static volatile boolean hapticsEnabled = true;
    
    /**
     * Set by resolveVibratorOnce, and only once a usable vibrator has been found.
     */
    private static VibrationEffect tapEffect;
    /**
     * Stays true unless pickTapEffect selects the predefined click, and it decides whether
     * repeatTap throttles.
     */
    private static boolean fallbackTap = true;
    private static Vibrator vibrator;
    /**
     * Set before the lookup, so resolution is attempted only once, even when it fails and leaves
     * vibrator null.
     */
    private static boolean vibratorResolved;
    /**
     * Uptime of the last repeat tap that was let through, compared against REPEAT_MIN_INTERVAL_MS.
     */
    private static long lastRepeatTapMs;
    
    /**
     * Written by enableSound and disableSound, and read on every qualifying touch.
     */
    private static volatile boolean soundEnabled;
    private static volatile float soundVolume = 1f;
    /**
     * When set, key presses use the platform key-click effect through audioManager instead of the
     * pool samples.
     */
    private static volatile boolean systemClickSound;

    /**
     * Created by the first enableSound call that is not in system mode, with up to four sounds
     * playing at once.
     */
    private static SoundPool soundPool;
    private static volatile AudioManager audioManager;

    /**
     * Pool sample ids, where 0 means no sample: reload returns 0 for an empty path or a failed
     * load, and playSound ignores 0.
     */
    private static int downSoundId;
    private static int upSoundId;
    /**
     * Asset paths behind the current ids, so enableSound can skip reloading samples that have not
     * changed.
     */
    private static String loadedDownPath;
    private static String loadedUpPath;

    // Bit set of the pointer ids whose down sound was played; only those play
    // an up sound when lifted.
    private static int soundPointers;


    /**
     * The callback that was on the window before wrapping; every event and callback is delegated
     * to it.
     */
    private final Window.Callback wrapped;
    /**
     * The activity passed to install, used as the context for taps from this window.
     */
    private final Context context;

    private KeyboardTouchHaptics(Window.Callback wrapped, Context context) {
        this.wrapped = wrapped;
        this.context = context;
    }

    /**
     * minY is set at once on the calling thread, and the wrapping itself runs later on the UI
     * thread. Installing on a window that is already wrapped only updates minY.
     */
    public static void install(final Activity activity, float areaMinY) {
        minY = areaMinY;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                // Each window is wrapped once, so a recreated activity or another one gets its
                // own wrapper, and none is kept past its activity.
                if (window.getCallback() instanceof KeyboardTouchHaptics) {
                    return;
                }
                // The previous callback is captured before it is replaced, so the wrapper forwards
                // to whatever the activity had set.
                window.setCallback(new KeyboardTouchHaptics(window.getCallback(), activity));
                resolveVibratorOnce(activity);
                Log.d(TAG, "installed, minY=" + minY);
            }
        });
    }

    /**
     * Moves the area for every installed wrapper at once, because minY is shared.
     */
    public static void setRegion(float areaMinY) {
        minY = areaMinY;
    }

    /**
     * Turning haptics off does not stop sounds; only the tap call in dispatchTouchEvent is
     * skipped.
     */
    public static void setHapticsEnabled(boolean enabled) {
        hapticsEnabled = enabled;
    }

    // Only touches at y >= minY play sounds. Only changed paths are reloaded
    // into the pool.
    public static synchronized void enableSound(Activity activity, String downPath, String upPath, float volume, boolean system) {
        // The volume is used for both stereo channels of pool sounds and for the system click
        // effect.
        soundVolume = volume;
        systemClickSound = system;
        if (system) {
            if (audioManager == null) {
                // Taken from the application, as the static must hold no activity past its end.
                audioManager = (AudioManager) activity.getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
            }
            // Pool samples stay loaded but go unused while the system click is selected.
            soundEnabled = audioManager != null;
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        }
        // Passing the same paths again, for example after disableSound, changes only the volume
        // and the mode and recomputes soundEnabled, without touching the pool.
        if (!equal(downPath, loadedDownPath)) {
            downSoundId = reload(activity, downPath, downSoundId);
            loadedDownPath = downPath;
        }
        if (!equal(upPath, loadedUpPath)) {
            upSoundId = reload(activity, upPath, upSoundId);
            loadedUpPath = upPath;
        }
        // One loaded sample is enough. A missing down sample with a valid up sample still marks
        // pointers on down, so up sounds play.
        soundEnabled = !(downSoundId == 0 && upSoundId == 0);
    }

    /**
     * String comparison that accepts nulls, where two nulls count as equal.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Unloads the old sample first, then loads the path from the app assets. It returns the new
     * pool id, or 0 for a null or empty path or an IOException.
     */
    private static int reload(Activity activity, String path, int oldId) {
        if (oldId != 0) {
            soundPool.unload(oldId);
        }
        if (path == null || path.isEmpty()) {
            return 0;
        }
        try {
            AssetFileDescriptor afd = activity.getAssets().openFd(path);
            int id = soundPool.load(afd, 1);
            afd.close();
            return id;
        } catch (IOException e) {
            Log.e(TAG, "failed to load key sound " + path, e);
            return 0;
        }
    }

    // The SoundPool is never released; it is static and lives as long as the process.
    public static void disableSound() {
        // The loaded samples and the audio manager are kept, so a later enableSound call with the
        // same paths resumes without reloading.
        soundEnabled = false;
    }

    /**
     * Plays once at normal rate and priority 1. A missing pool or an id of 0 does nothing.
     */
    private static void playSound(int id) {
        if (soundPool != null && id != 0) {
            soundPool.play(id, soundVolume, soundVolume, 1, 0, 1f);
        }
    }

    /**
     * Resolves the vibrator if needed and does nothing on a device without one.
     */
    public static synchronized void tap(Context context) {
        resolveVibratorOnce(context);
        if (vibrator == null) {
            return;
        }
        if (tapEffect != null) {
            vibrator.vibrate(tapEffect);
        } else {
            vibrator.vibrate(FALLBACK_TAP_MS);
        }
    }

    // With the one-shot fallback effect, repeated taps are limited to one per
    // REPEAT_MIN_INTERVAL_MS.
    public static synchronized void repeatTap(Context context) {
        resolveVibratorOnce(context);
        // The predefined click is never throttled. The check runs after resolution, so fallbackTap
        // already reflects the chosen effect.
        if (fallbackTap) {
            long now = SystemClock.uptimeMillis();
            // For example, calls at 1000 and 1050 ms: the second is dropped because 50 < 90.
            if (now - lastRepeatTapMs < REPEAT_MIN_INTERVAL_MS) {
                return;
            }
            lastRepeatTapMs = now;
        }
        tap(context);
    }

    /**
     * Uses the default vibrator from VibratorManager on API 31 and later, and the older vibrator
     * service otherwise. A device that reports no vibrator leaves vibrator null and tapEffect
     * unset.
     */
    private static synchronized void resolveVibratorOnce(Context context) {
        if (vibratorResolved) {
            return;
        }
        vibratorResolved = true;
        // The vibrator is kept in a static, so it is taken from the application and holds no
        // activity past its end.
        context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager =
                    (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vibratorManager != null) {
                vibrator = vibratorManager.getDefaultVibrator();
            }
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator == null || !vibrator.hasVibrator()) {
            vibrator = null;
            Log.w(TAG, "no vibrator available");
            return;
        }
        tapEffect = pickTapEffect();
        Log.d(TAG, "tap effect: " + tapEffect);
    }

    /**
     * The click effect is chosen only on API 30 or later, when the device reports amplitude
     * control and definite click support. Otherwise a one-shot of FALLBACK_TAP_MS at default
     * amplitude is used and fallbackTap stays true.
     */
    private static VibrationEffect pickTapEffect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && vibrator.hasAmplitudeControl()
                && vibrator.areAllEffectsSupported(VibrationEffect.EFFECT_CLICK)
                   == Vibrator.VIBRATION_EFFECT_SUPPORT_YES) {
            fallbackTap = false;
            return VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
        }
        return VibrationEffect.createOneShot(FALLBACK_TAP_MS, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * Plays feedback first and then always forwards the event, so the wrapper never consumes
     * touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // For POINTER_DOWN the action index picks the finger that just went down, so each
            // extra finger in the area gets its own feedback.
            int pointerIndex = ev.getActionIndex();
            if (ev.getY(pointerIndex) >= minY) {
                if (hapticsEnabled) {
                    tap(context);
                }
                if (soundEnabled) {
                    if (systemClickSound) {
                        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, soundVolume);
                    } else {
                        playSound(downSoundId);
                        // Pointer ids are masked into 0 to 31 to fit the int mask, so pointer 2
                        // sets bit 4. The system click branch sets no bit, so no up sound follows
                        // it.
                        soundPointers |= 1 << (ev.getPointerId(pointerIndex) & 31);
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // A lift is not checked against minY, so a finger that went down in the area plays its
            // up sound wherever it is released.
            int bit = 1 << (ev.getPointerId(ev.getActionIndex()) & 31);
            if ((soundPointers & bit) != 0) {
                soundPointers &= ~bit;
                // The bit is cleared even if sound was disabled after the down, so a stale bit
                // cannot play a sound later.
                if (soundEnabled) {
                    playSound(upSoundId);
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture plays no up sounds and forgets every pending pointer.
            soundPointers = 0;
        }
        return wrapped.dispatchTouchEvent(ev);
    }

    /**
     * This and the remaining callbacks pass straight through to the wrapped callback.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return wrapped.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return wrapped.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return wrapped.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return wrapped.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return wrapped.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrapped.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        wrapped.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        wrapped.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        wrapped.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        wrapped.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        wrapped.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        wrapped.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return wrapped.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrapped.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrapped.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return wrapped.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        wrapped.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        wrapped.onActionModeFinished(mode);
    }
}
