/*
 * Runs the system document UI for NativeFiles and reports one result. onCreate reads the mode and
 * starts ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT. onActivityResult copies on a background
 * thread: a pick copies the document into the cache Picked folder and returns its path, and a save
 * writes the file at EXTRA_PATH into the created document. Every outcome goes through answer,
 * whose answered flag limits it to one NativeFiles.finish. The copying flag keeps onDestroy from
 * reporting a cancel while the thread is still working.
 */
package ch.ateo.nativefiles;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class NativeFilesActivity extends Activity
{
	private static final String STARTED = "started";
	/**
	 * Request code used to match the document UI's result in onActivityResult.
	 */
	private static final int REQUEST = 4207;

	private boolean answered;
	private boolean copying;

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		// After recreation the document UI was already launched, and its result still arrives in
		// onActivityResult, so launching again would open a second one.
		if (state != null && state.getBoolean(STARTED))
			return;

		try
		{
			Intent intent = getIntent();

			if (saving())
				startSave(intent.getStringExtra(NativeFiles.EXTRA_PATH), intent.getStringExtra(NativeFiles.EXTRA_MIME_TYPE));
			else
				startPick(intent.getStringArrayExtra(NativeFiles.EXTRA_MIME_TYPES));
		}
		catch (Exception e)
		{
			// Any launch failure, including a missing source file on save, ends as a null path
			// with failed false.
			answer(null, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putBoolean(STARTED, true);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);

		if (request != REQUEST)
			return;

		final Uri uri = data == null ? null : data.getData();

		if (result != RESULT_OK || uri == null)
		{
			answer(null, false);
			return;
		}

		final boolean saving = saving();
		final String source = getIntent().getStringExtra(NativeFiles.EXTRA_PATH);

		copying = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A pick yields a path, or null if the copy failed. A save yields a null path and
				// sets failed only when the write failed.
				final String path = saving ? null : copyPicked(uri);
				final boolean failed = saving && !writeSaved(source, uri);

				// answer finishes the activity, so it is posted back to the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						answer(path, failed);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onDestroy()
	{
		// This reports a cancel when the activity closes without an answer. It is skipped while
		// copying because the background thread will answer.
		if (isFinishing() && !answered && !copying)
		{
			answered = true;
			NativeFiles.finish(null, false);
		}

		super.onDestroy();
	}

	private boolean saving()
	{
		return NativeFiles.MODE_SAVE.equals(getIntent().getStringExtra(NativeFiles.EXTRA_MODE));
	}

	private void startPick(String[] mimeTypes)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);

		if (mimeTypes != null && mimeTypes.length == 1)
		{
			intent.setType(mimeTypes[0]);
		}
		else
		{
			intent.setType("*/*");

			if (mimeTypes != null)
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		}

		startActivityForResult(intent, REQUEST);
	}

	private void startSave(String path, String mimeType) throws Exception
	{
		File file = new File(path);

		// The exception is caught in onCreate and answered as a cancel.
		if (!file.isFile())
			throw new Exception("Nothing to save.");

		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		// The source file's name is offered as the new document's title.
		intent.putExtra(Intent.EXTRA_TITLE, file.getName());

		startActivityForResult(intent, REQUEST);
	}

	private boolean writeSaved(String path, Uri uri)
	{
		InputStream input = null;
		OutputStream output = null;

		try
		{
			input = new FileInputStream(path);
			output = openTruncated(uri);

			if (output == null)
				throw new Exception("No stream to write.");

			copy(input, output);
			return true;
		}
		catch (Exception e)
		{
			// If the failure came before copy ran, the streams are still open; copy closes both
			// itself once it starts.
			closeQuietly(input);
			closeQuietly(output);

			// Remove the created document so no broken file is left behind.
			try
			{
				DocumentsContract.deleteDocument(getContentResolver(), uri);
			}
			catch (Exception delete)
			{}

			return false;
		}
	}

	private OutputStream openTruncated(Uri uri) throws Exception
	{
		try
		{
			// "wt" truncates, so shorter content leaves no old trailing bytes. Providers that
			// reject that mode with either exception fall back to plain "w".
			return getContentResolver().openOutputStream(uri, "wt");
		}
		catch (IllegalArgumentException notSupported)
		{
			return getContentResolver().openOutputStream(uri, "w");
		}
		catch (UnsupportedOperationException notSupported)
		{
			return getContentResolver().openOutputStream(uri, "w");
		}
	}

	private static void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;

		try
		{
			closeable.close();
		}
		catch (Exception ignored)
		{}
	}

	private String copyPicked(Uri uri)
	{
		try
		{
			File picked = NativeFiles.folder(this, NativeFiles.PICKED);

			// Earlier picks are removed, so the folder holds only the latest file. mkdirs returns
			// false for an existing folder, hence the isDirectory check.
			clear(picked);

			if (!picked.mkdirs() && !picked.isDirectory())
				return null;

			File file = new File(picked, safeName(displayName(uri)));
			InputStream input = getContentResolver().openInputStream(uri);

			if (input == null)
				return null;

			OutputStream output;

			try
			{
				output = new FileOutputStream(file);
			}
			catch (Exception e)
			{
				closeQuietly(input);
				// Rethrowing reaches the outer catch, which turns it into a null path.
				throw e;
			}

			copy(input, output);
			return file.getAbsolutePath();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private String displayName(Uri uri)
	{
		Cursor cursor = null;

		try
		{
			cursor = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);

			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getString(0);
		}
		catch (Exception ignored)
		{}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		// Used when the provider gives no display name, or the query throws.
		String last = uri.getLastPathSegment();
		return last == null ? "picked" : last;
	}

	private static String safeName(String name)
	{
		// Path separators are replaced so the name cannot leave the Picked folder, e.g. "a/b.txt"
		// becomes "a_b.txt".
		name = name.replace('/', '_').replace('\\', '_');

		if (name.isEmpty() || name.equals(".") || name.equals(".."))
			return "picked";

		return name;
	}

	private void answer(String path, boolean failed)
	{
		if (answered)
			return;

		answered = true;
		NativeFiles.finish(path, failed);
		finish();
		// Passing 0 for both animations makes the activity close without a transition.
		overridePendingTransition(0, 0);
	}

	private static void copy(InputStream input, OutputStream output) throws Exception
	{
		try
		{
			byte[] buffer = new byte[65536];
			int read;

			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);
		}
		finally
		{
			input.close();
			output.close();
		}
	}

	private static void clear(File folder)
	{
		// listFiles returns null when the folder does not exist yet, as on the first pick.
		File[] files = folder.listFiles();

		if (files == null)
			return;

		for (File file : files)
		{
			// Children are deleted first because File.delete fails on a non-empty directory.
			if (file.isDirectory())
				clear(file);

			file.delete();
		}
	}
}
