/*
 * Tests the xlsx chooser, the download queue and the copy into Downloads on a Robolectric page.
 * DocumentProvider serves files from filesDir under the authority "docs", so the chooser receives
 * a content uri together with a display name. rejection turns a failed Deferred into its UTSError
 * message, which lets busy, cancelled and copy failures be compared as plain strings. Download
 * requests are read back from the DownloadManager shadow, and saved files from the MediaStore
 * Downloads collection.
 */
package uts.sdk.modules.xjSafFilePicker

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import io.dcloud.uts.UTSError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.PageTest
import java.io.File

/** A document provider: each uri names a file in the app's files folder, shown under that name. */
class DocumentProvider : ContentProvider() {
	private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
	override fun onCreate() = true
	/**
	 * The projection is ignored. The provider always returns one row holding just the file's
	 * DISPLAY_NAME.
	 */
	override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
		MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file(uri).name)) }
	/**
	 * Opens the file read-only whatever mode is asked for.
	 */
	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
	override fun getType(uri: Uri): String? = null
	override fun insert(uri: Uri, values: ContentValues?): Uri? = null
	override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
	override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class SafFilePickerTest : PageTest() {
	/**
	 * Awaits the Deferred, captures what it failed with, and returns that UTSError's message.
	 */
	private fun rejection(pending: kotlinx.coroutines.Deferred<ChooseXlsxFileResult>): String? =
		runBlocking { runCatching { pending.await() } }.exceptionOrNull().let { (it as UTSError).message }

	@Test
	fun choosesAnXlsxIntoTheCache() {
		Robolectric.setupContentProvider(DocumentProvider::class.java, "docs")
		File(page.filesDir, "report.xlsx").writeText("sheet")
		val pending = runBlocking { chooseXlsxFileByJs() }
		val picker = shadowOf(page).peekNextStartedActivityForResult().intent
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", picker.type)
		answerPicker(Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/report.xlsx")))

		val result = runBlocking { pending.await() }
		assertEquals("report.xlsx", result.name)
		assertEquals(File(page.cacheDir, "report.xlsx").absolutePath, result.path)
		// 5.0 is the byte count of "sheet", and the size comes back as a Double.
		assertEquals(5.0, result.size)
		assertEquals("sheet", File(result.path).readText())
	}

	@Test
	fun aSecondPickIsBusyAndCancellingRejects() {
		val first = runBlocking { chooseXlsxFileByJs() }
		// While the first chooser is open, a second call is rejected with picker_busy and the
		// first stays pending. This differs from pickFilesByJs, where a newer pick cancels the
		// older one.
		assertEquals("picker_busy", rejection(runBlocking { chooseXlsxFileByJs() }))
		answerPicker(Activity.RESULT_CANCELED, null)
		assertEquals("picker_cancelled", rejection(first))
	}

	@Test
	fun aResultWithoutADocumentIsACopyFailure() {
		val pending = runBlocking { chooseXlsxFileByJs() }
		// RESULT_OK with no data intent holds no document, so the pick is rejected as copy_failed.
		answerPicker(Activity.RESULT_OK, null)
		assertEquals("copy_failed", rejection(pending))
	}

	@Test
	fun queuesTheDownloadWithTheAuthorizationHeader() {
		// A character that a file name can't hold is replaced.
		val id = enqueueXlsxDownloadByJs(" https://example.com/r.xlsx ", "月报:12.xlsx", "Bearer abc")
		// The DownloadManager shadow numbers requests from 0, which is why getRequest(0) below
		// reads this request. The url is trimmed before it is checked.
		assertEquals(0.0, id)
		val manager = page.getSystemService(DownloadManager::class.java)
		val request = shadowOf(shadowOf(manager).getRequest(0))
		assertEquals(listOf("Authorization" to "Bearer abc"), request.requestHeaders.map { it.first to it.second })
		// The ':' in "月报:12.xlsx" becomes '_'.
		assertEquals("月报_12.xlsx", request.title)
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", request.mimeType)
		// The second-to-last segment of the destination uri is the Downloads folder.
		assertEquals(Environment.DIRECTORY_DOWNLOADS, request.destination.pathSegments.let { it[it.size - 2] })
	}

	@Test
	fun aUrlThatIsNotHttpIsNotQueued() {
		// A scheme other than http is refused with -1.0, and nothing is queued.
		assertEquals(-1.0, enqueueXlsxDownloadByJs("ftp://example.com/r.xlsx", "r.xlsx", "Bearer abc"))
	}

	@Test
	fun savesAnXlsxIntoDownloads() {
		val source = File(page.filesDir, "r.xlsx").apply { writeText("sheet") }
		assertTrue(saveXlsxToDownloadsByJs(source.absolutePath, "r.xlsx"))
		val resolver = page.contentResolver
		// The saved row must have IS_PENDING back at 0, and its content must read back as "sheet".
		resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.IS_PENDING), null, null, null)!!.use {
			assertTrue(it.moveToFirst())
			assertEquals("r.xlsx", it.getString(1))
			assertEquals(0, it.getInt(2))
			val saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
			assertEquals("sheet", resolver.openInputStream(saved)!!.use { input -> input.reader().readText() })
		}
		// A source that does not exist gives false.
		assertFalse(saveXlsxToDownloadsByJs(File(page.filesDir, "missing.xlsx").absolutePath, "r.xlsx"))
	}
}
