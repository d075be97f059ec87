/*
 * Lists and requests display refresh rates for an activity. Both paths consider only modes with
 * the same physical resolution as the current mode, using displayOf and sameResolution.
 * supportedRates returns those modes' rounded rates, sorted and without duplicates. request hops
 * to the UI thread, picks a mode id with modeFor and writes it to the window's
 * preferredDisplayModeId. On Android R and later it also passes the rate to every valid
 * SurfaceView surface in the window's view tree.
 */
package ch.ateo.displayrate;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.TreeSet;

public final class DisplayRate {
	private DisplayRate() {
	}

	public static int[] supportedRates(Activity activity) {
		// A TreeSet sorts ascending and drops duplicates, so two modes rounding to the same rate
		// (59.94 and 60 both become 60) give one entry.
		TreeSet<Integer> rates = new TreeSet<>();
		Display display = displayOf(activity);

		if (display != null) {
			Display.Mode current = display.getMode();

			for (Display.Mode mode : display.getSupportedModes()) {
				if (sameResolution(mode, current))
					rates.add(Math.round(mode.getRefreshRate()));
			}
		}

		int[] out = new int[rates.size()];
		int index = 0;

		for (int rate : rates)
			out[index++] = rate;

		return out;
	}

	/**
	 * Window attributes and views must be touched on the UI thread, so the work is posted there
	 * and the caller may be on any thread.
	 */
	public static void request(final Activity activity, final int frameRate) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestOnUiThread(activity, frameRate);
			}
		});
	}

	private static void requestOnUiThread(Activity activity, int frameRate) {
		Window window = activity.getWindow();

		if (window == null)
			return;

		Display display = displayOf(activity);
		// Mode id 0 means no preference, so a missing display or an unmatched rate hands the
		// choice back to the system.
		int mode = display == null ? 0 : modeFor(display, frameRate);
		WindowManager.LayoutParams params = window.getAttributes();

		// The attributes are written back only on a change, which skips a window update when the
		// same rate is requested again.
		if (params.preferredDisplayModeId != mode) {
			params.preferredDisplayModeId = mode;
			window.setAttributes(params);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			setSurfaceFrameRates(window.getDecorView(), frameRate);
	}

	// Lowest refresh rate at the current resolution that is a multiple of the requested rate, 0 if none.
	private static int modeFor(Display display, int frameRate) {
		if (frameRate <= 0)
			return 0;

		Display.Mode current = display.getMode();
		Display.Mode best = null;

		for (Display.Mode mode : display.getSupportedModes()) {
			if (!sameResolution(mode, current))
				continue;

			int rate = Math.round(mode.getRefreshRate());

			if (rate < frameRate || rate % frameRate != 0)
				continue;

			if (best == null || rate < Math.round(best.getRefreshRate()))
				best = mode;
		}

		return best == null ? 0 : best.getModeId();
	}

	private static void setSurfaceFrameRates(View view, int frameRate) {
		if (view instanceof SurfaceView) {
			SurfaceView surfaceView = (SurfaceView) view;
			Surface surface = surfaceView.getHolder().getSurface();

			if (surface != null && surface.isValid()) {
				// Android S adds a change-strategy argument; CHANGE_FRAME_RATE_ALWAYS asks for the
				// switch even when it may not be seamless.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
				else
					surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
			}
		}

		// The walk recurses through every ViewGroup, so a SurfaceView nested at any depth under
		// the decor view is reached.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int i = 0; i < group.getChildCount(); ++i)
				setSurfaceFrameRates(group.getChildAt(i), frameRate);
		}
	}

	private static Display displayOf(Activity activity) {
		// Activity.getDisplay exists only from R; older releases fall back to the window manager's
		// default display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return activity.getDisplay();

		return activity.getWindowManager().getDefaultDisplay();
	}

	private static boolean sameResolution(Display.Mode a, Display.Mode b) {
		return a.getPhysicalWidth() == b.getPhysicalWidth() && a.getPhysicalHeight() == b.getPhysicalHeight();
	}
}
