/*
 * Checks DisplayRate against a display whose modes test rounding, ordering, a repeated rate and a
 * different resolution, and reads each result from the window's preferred display mode id.
 */
package ch.ateo.displayrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayRateTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Display display = activity.getDisplay();
		Display.Mode current = display.getMode();
		int width = current.getPhysicalWidth();
		int height = current.getPhysicalHeight();

		// The current mode keeps its id; the rest come unsorted, one rate is not whole, one repeats
		// after rounding and one lies at another resolution.
		ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
				new Display.Mode(current.getModeId(), width, height, 90f),
				new Display.Mode(11, width, height, 119.88f),
				new Display.Mode(12, width, height, 60f),
				new Display.Mode(13, width, height, 89.9f),
				new Display.Mode(14, width / 2, height / 2, 144f));
	}

	@Test
	public void supportedRatesAreWholeAscendingAndAtTheCurrentResolution() {
		// 90 stays, 119.88 rounds to 120, 60 is added, 89.9 rounds to 90 again and is dropped, and
		// 144 is at half the resolution, which leaves 60, 90, 120 in order.
		assertArrayEquals(new int[]{ 60, 90, 120 }, DisplayRate.supportedRates(activity));
	}

	@Test
	public void requestPicksTheLowestMultiple() {
		DisplayRate.request(activity, 40);
		// Only 120 Hz, mode 11, is a multiple of 40.
		assertEquals(11, preferredMode());

		DisplayRate.request(activity, 30);
		// 60, 90 and 120 are all multiples of 30. The lowest, 60, is mode 12.
		assertEquals(12, preferredMode());
	}

	@Test
	public void requestClearsThePreferenceWhenNoneFitsOrForNoRate() {
		DisplayRate.request(activity, 40);
		DisplayRate.request(activity, 50);
		// No rate is a multiple of 50, so the choice made for 40 is cleared to 0.
		assertEquals(0, preferredMode());

		DisplayRate.request(activity, 40);
		DisplayRate.request(activity, 0);
		// Rate 0 clears the preference the same way.
		assertEquals(0, preferredMode());
	}

	private int preferredMode() {
		return activity.getWindow().getAttributes().preferredDisplayModeId;
	}
}
