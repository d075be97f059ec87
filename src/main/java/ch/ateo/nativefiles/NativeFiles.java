/*
 * Starts a file pick or save through NativeFilesActivity and routes its single answer back to a
 * caller's Listener. pick and save put the mode and arguments into intent extras, then start
 * stores the listener in one static slot and launches the activity on the UI thread. The activity
 * calls finish, which empties the slot before invoking the listener, so each stored listener is
 * called at most once. A new request made before the previous one answers replaces the earlier
 * listener.
 */
package ch.ateo.nativefiles;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public final class NativeFiles
{
	public interface Listener
	{
		void onDone(String path, boolean failed);
	}

	static final String EXTRA_MODE = "ch.ateo.nativefiles.mode";
	static final String EXTRA_PATH = "ch.ateo.nativefiles.path";
	static final String EXTRA_MIME_TYPE = "ch.ateo.nativefiles.mimeType";
	static final String EXTRA_MIME_TYPES = "ch.ateo.nativefiles.mimeTypes";

	static final String MODE_PICK = "pick";
	static final String MODE_SAVE = "save";

	static final String ROOT = "NativeFiles";
	static final String PICKED = "Picked";

	private static Listener pending;

	private NativeFiles()
	{}

	static File folder(Activity activity, String name)
	{
		// Files live under cacheDir/NativeFiles/name.
		return new File(new File(activity.getCacheDir(), ROOT), name);
	}

	public static void pick(final Activity activity, String[] mimeTypes, Listener listener)
	{
		final Intent intent = new Intent(activity, NativeFilesActivity.class)
			.putExtra(EXTRA_MODE, MODE_PICK)
			.putExtra(EXTRA_MIME_TYPES, mimeTypes);

		start(activity, listener, intent);
	}

	public static void save(final Activity activity, String path, String mimeType, Listener listener)
	{
		final Intent intent = new Intent(activity, NativeFilesActivity.class)
			.putExtra(EXTRA_MODE, MODE_SAVE)
			.putExtra(EXTRA_PATH, path)
			.putExtra(EXTRA_MIME_TYPE, mimeType);

		start(activity, listener, intent);
	}

	static void finish(String path, boolean failed)
	{
		Listener listener = pending;
		// The slot is cleared before the call, so a listener that starts another request inside
		// onDone keeps its new listener.
		pending = null;

		if (listener != null)
			listener.onDone(path, failed);
	}

	private static void start(final Activity activity, Listener listener, final Intent intent)
	{
		// The listener is stored before the launch is posted, so it is in place before the
		// activity can answer.
		pending = listener;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					activity.startActivity(intent);
				}
				catch (Exception e)
				{
					// A launch failure is reported as a null path with failed false, the same
					// result a cancel gives.
					NativeFiles.finish(null, false);
				}
			}
		});
	}
}
