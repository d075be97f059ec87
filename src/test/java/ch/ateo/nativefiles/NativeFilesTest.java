/*
 * Checks NativeFiles' pick and save, from the game's call to the answer its listener receives.
 * Each test calls the plugin, then openPicker starts NativeFilesActivity from the intent the
 * plugin sent and returns the picker that activity opened. choose then hands back a content Uri
 * served by Documents and waits for the answer. Documents keeps each document as a plain file, so
 * the tests write and read documents directly. The listener only records its answer, and answered
 * tells choose and assertAnswer that an answer came.
 */
package ch.ateo.nativefiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeFilesTest
{
	/**
	 * Authority that setUp registers Documents under. document() builds its Uris with it.
	 */
	private static final String AUTHORITY = "ch.ateo.nativefiles.test";

	/**
	 * Serves what the system's picker hands back: a file each under the provider's folder, named
	 * by the Uri's last segment, with the display name from its query. The document "refused"
	 * gives no stream.
	 */
	public static class Documents extends ContentProvider
	{
		/**
		 * The Uri's last path segment, its id, names the file under files/documents. The name
		 * query parameter has no part in the mapping.
		 */
		static File file(Context context, Uri uri)
		{
			return new File(new File(context.getFilesDir(), "documents"), uri.getLastPathSegment());
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// One row holding only the display name, taken from the Uri's name parameter, whatever
			// projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[]{ uri.getQueryParameter("name") });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Makes every open of this id fail, so a save to it fails and its cleanup can be
			// checked.
			if (uri.getLastPathSegment().equals("refused"))
				throw new FileNotFoundException("refused");

			// The resolver's mode string is turned into flags, so a write opens this same file for
			// writing.
			return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			// A document delete through DocumentsContract arrives here as a call with the
			// document's Uri in extras. Removing the file is what failedWriteDeletesTheDocument
			// checks.
			if (method.equals(DocumentsContract.METHOD_DELETE_DOCUMENT))
				file(getContext(), extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class)).delete();

			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private Activity activity;
	private NativeFilesActivity host;
	private boolean answered;
	private String answeredPath;
	private boolean answeredFailed;

	/**
	 * Records the answer. answered lets choose stop waiting.
	 */
	private final NativeFiles.Listener listener = (path, failed) ->
	{
		answered = true;
		answeredPath = path;
		answeredFailed = failed;
	};

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Makes the resolver send the tests' content Uris with this authority to Documents.
		Robolectric.setupContentProvider(Documents.class, AUTHORITY);
	}

	@Test
	public void pickCopiesTheDocumentIntoTheCache() throws Exception
	{
		NativeFiles.pick(activity, new String[]{ "text/plain" }, listener);
		Intent picker = openPicker();

		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertEquals("text/plain", picker.getType());
		choose(picker, document("1", "notes.txt", "picked text"));

		// Copies go to the cache under NativeFiles/Picked and are named by the document's display
		// name.
		File copy = new File(activity.getCacheDir(), "NativeFiles/Picked/notes.txt");
		assertAnswer(copy.getAbsolutePath(), false);
		assertEquals("picked text", read(copy));
	}

	@Test
	public void pickNamesTheCopySafelyAndKeepsOnlyTheLatest() throws Exception
	{
		// pick accepts null for the types.
		NativeFiles.pick(activity, null, listener);
		choose(openPicker(), document("1", "a/b.txt", "first"));
		// The slash in the display name becomes an underscore, so the copy stays inside Picked.
		assertTrue(answeredPath.endsWith("/Picked/a_b.txt"));

		// Reset, so that choose waits for the second answer instead of stopping at once on the
		// first.
		answered = false;
		NativeFiles.pick(activity, null, listener);
		choose(openPicker(), document("2", "c.txt", "second"));

		// The first copy, a_b.txt, is gone. Only the latest pick remains.
		assertArrayEquals(new String[]{ "c.txt" }, new File(activity.getCacheDir(), "NativeFiles/Picked").list());
	}

	@Test
	public void pickOfSeveralTypesOpensAllWithTheirList()
	{
		String[] types = { "text/plain", "image/png" };
		NativeFiles.pick(activity, types, listener);
		Intent picker = openPicker();

		assertEquals("*/*", picker.getType());
		assertArrayEquals(types, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
	}

	@Test
	public void cancelAnswersWithNoPath()
	{
		NativeFiles.pick(activity, null, listener);
		Intent picker = openPicker();
		// Canceled with no data. The listener gets a null path and no failure.
		shadowOf(host).receiveResult(picker, Activity.RESULT_CANCELED, null);

		assertAnswer(null, false);
	}

	@Test
	public void saveWritesTheFileOverTheDocument() throws Exception
	{
		// Longer than the new text, so reading back exactly "new" shows that the write replaces
		// the old content instead of writing over its start.
		Uri document = document("1", "notes.txt", "older and longer");
		NativeFiles.save(activity, source("new"), "text/plain", listener);
		Intent picker = openPicker();

		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("text/plain", picker.getType());
		// The suggested title is the source file's name.
		assertEquals("notes.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
		choose(picker, document);

		assertEquals("new", read(Documents.file(activity, document)));
		assertAnswer(null, false);
	}

	@Test
	public void saveWithoutItsFileEndsLikeACancel()
	{
		// With no source file the plugin answers as for a cancel, and NativeFilesActivity opens no
		// picker.
		NativeFiles.save(activity, new File(activity.getFilesDir(), "missing.txt").getPath(), "text/plain", listener);

		assertNull(openPicker());
		assertAnswer(null, false);
	}

	@Test
	public void failedWriteDeletesTheDocument() throws Exception
	{
		// Documents refuses to open this id, so the write fails. The listener gets failed true,
		// and the document, which the picker would have created, is deleted through the provider's
		// call.
		Uri document = document("refused", "notes.txt", "old");
		NativeFiles.save(activity, source("new"), "text/plain", listener);
		choose(openPicker(), document);

		assertAnswer(null, true);
		assertFalse(Documents.file(activity, document).exists());
	}

	/**
	 * Starts the plugin's activity from the engine's intent, as the phone does, and gives the
	 * picker that it opened, if any.
	 */
	private Intent openPicker()
	{
		// getNextStartedActivityForResult takes the intent off the shadow's queue, so each call to
		// openPicker sees the next start.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;

		// Kept so that choose and cancelAnswersWithNoPath can deliver results to it.
		host = Robolectric.buildActivity(NativeFilesActivity.class, started).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
		return picker == null ? null : picker.intent;
	}

	/**
	 * The system's picker hands back the document; the copy answers from its own thread through
	 * the main looper.
	 */
	private void choose(Intent picker, Uri document) throws InterruptedException
	{
		shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

		// Up to 500 rounds of 10 ms, about five seconds, for the copy thread to post its answer.
		// idle runs that answer on the main looper.
		for (int i = 0; i < 500 && !answered; ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertAnswer(String path, boolean failed)
	{
		assertTrue(answered);
		assertEquals(path, answeredPath);
		assertEquals(failed, answeredFailed);
	}

	private Uri document(String id, String name, String text) throws Exception
	{
		// The id is the path and the display name a query parameter, which Documents.query gives
		// back.
		Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(id)
			.appendQueryParameter("name", name).build();
		File file = Documents.file(activity, uri);

		// Creates files/documents on first use.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return uri;
	}

	private String source(String text) throws Exception
	{
		File file = new File(activity.getFilesDir(), "notes.txt");

		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
