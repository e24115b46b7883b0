/*
 * Drives openMmsShareByJs and pickFilesByJs on a HostPageActivity under Robolectric and checks
 * both the Intents the page starts and the results returned. share and pick build the JSON
 * options. Pickers are answered with answerPicker, which goes through the page's onActivityResult,
 * and a pick's Deferred is awaited only after that answer. The cases cover one and several
 * attachments, blank paths, the plain SMS screen, each failure code with its Chinese message, and
 * picker cancellation, unreadable picks and replacement by a newer pick.
 */
package uts.sdk.modules.xjMmsShare

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uts.sdk.modules.PageTest
import java.io.File

class MmsShareTest : PageTest() {
	/**
	 * Writes size bytes counting up from 0 and wrapping through toByte, so copies can be compared
	 * byte for byte.
	 */
	private fun file(name: String, size: Int) = File(page.filesDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

	/**
	 * fileType defaults to "image". Passing null leaves the option unset, and passing "" sends an
	 * empty string.
	 */
	private fun share(vararg paths: String, fileType: String? = "image") = openMmsShareByJs(OpenMmsShareOptionsJSONObject().apply {
		phone = "10086"
		content = "hi"
		filePaths = _uA(*paths)
		this.fileType = fileType
	})

	/**
	 * Returns the Deferred right away. The picker stays open until answerPicker is called.
	 */
	private fun pick(count: Number?) = runBlocking {
		pickFilesByJs(PickFilesOptionsJSONObject().apply { this.count = count })
	}

	/**
	 * A failed pick must still carry an empty filePaths list, not null.
	 */
	private fun assertPickFailed(result: PickFilesResult, errCode: String, message: String) {
		assertFalse(result.ok)
		assertEquals(errCode, result.errCode)
		assertEquals(message, result.message)
		assertEquals(0, result.filePaths.size)
	}

	@Test
	fun sharesOneImageAsAContentStream() {
		val photo = file("photo.jpg", 64)
		// The path has surrounding spaces and fileType is "". The test expects the path to be
		// trimmed and the type to be treated as an image.
		val result = share(" " + photo.absolutePath + " ", "")
		assertTrue(result.ok)
		assertEquals("", result.errCode)
		val intent = shadowOf(page).nextStartedActivity
		assertEquals(Intent.ACTION_SEND, intent.action)
		assertEquals("image/*", intent.type)
		assertEquals("10086", intent.getStringExtra("address"))
		assertEquals("hi", intent.getStringExtra("sms_body"))
		assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT))
		assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
		// A content scheme means the attachment was copied into MediaStore. The bytes read back
		// through the resolver must equal the original file.
		val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		assertEquals("content", stream.scheme)
		assertEquals(photo.readBytes().toList(), page.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.toList())
	}

	@Test
	fun blankPathsAreDroppedAndSeveralFilesGoTogether() {
		val a = file("a.mp4", 8)
		val b = file("b.mp4", 8)
		// Of the four entries, two are blank. The two real files remain, so the share uses
		// SEND_MULTIPLE with two uris.
		share("", a.absolutePath, "  ", " " + b.absolutePath, fileType = "video")
		val intent = shadowOf(page).nextStartedActivity
		assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
		assertEquals("video/*", intent.type)
		assertEquals(2, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
	}

	@Test
	fun noAttachmentOpensTheSmsScreen() {
		// The only path is blank, so there are no attachments left and the SMS screen opens
		// instead of a send.
		val result = share(" ", fileType = null)
		assertTrue(result.ok)
		val intent = shadowOf(page).nextStartedActivity
		assertEquals(Intent.ACTION_SENDTO, intent.action)
		assertEquals(Uri.parse("smsto:10086"), intent.data)
		assertEquals("hi", intent.getStringExtra("sms_body"))
	}

	@Test
	fun failuresComeBackAsCodesWithChineseMessages() {
		// A missing file fails the copy before any Activity is started.
		val missing = share(File(page.filesDir, "missing.jpg").absolutePath)
		assertFalse(missing.ok)
		assertEquals("COPY_IMAGE_FAILED", missing.errCode)
		assertEquals("附件读取失败，请确认文件路径有效", missing.message)

		// With checkActivities(true), startActivity throws when nothing resolves the intent. The
		// message is the fixed prefix followed by the errCode.
		shadowOf(page.application).checkActivities(true)
		val notStarted = share()
		assertTrue(notStarted.errCode!!.startsWith("START_FAILED:"))
		assertEquals("打开分享界面失败：" + notStarted.errCode, notStarted.message)

		// With no page, ACTIVITY_NULL is returned before any Context or file is touched.
		UTSAndroid.uniActivity = null
		val noPage = share()
		assertEquals("ACTIVITY_NULL", noPage.errCode)
		assertEquals("当前页面不可用，无法打开分享界面", noPage.message)
	}

	@Test
	fun picksSeveralFilesIntoTheCacheWithTheirVideoMeta() {
		val clip = file("clip.mp4", 300)
		val note = file("note.txt", 5)
		// The metadata is keyed on the path of the cached copy, because readVideoMeta reads the
		// copy and not the original in filesDir.
		val cachedClip = File(page.cacheDir, "clip.mp4").absolutePath
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000")
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000")
		val pending = pick(2)
		val picker = shadowOf(page).peekNextStartedActivityForResult().intent
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
		assertEquals("*/*", picker.type)
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
		// A multiple selection arrives in clipData rather than in data: two raw uris, clip first
		// and note second.
		val documents = ClipData.newRawUri("", Uri.fromFile(clip))
		documents.addItem(ClipData.Item(Uri.fromFile(note)))
		answerPicker(Activity.RESULT_OK, Intent().apply { clipData = documents })

		val result = runBlocking { pending.await() }
		assertTrue(result.ok)
		assertEquals(listOf(cachedClip, File(page.cacheDir, "note.txt").absolutePath), result.filePaths)
		// The sizes 300 and 5 match the byte counts given to file().
		assertEquals(listOf(300L, 5L), result.fileSizes)
		assertEquals(clip.readBytes().toList(), File(cachedClip).readBytes().toList())
		assertEquals(listOf(15000, 1920, 1080, 800000), listOf(result.videoDurations[0], result.videoWidths[0], result.videoHeights[0], result.videoBitrates[0]))
		// No metadata can be read from the text file: all four are 0.
		assertEquals(listOf(0, 0, 0, 0), listOf(result.videoDurations[1], result.videoWidths[1], result.videoHeights[1], result.videoBitrates[1]))
	}

	@Test
	fun pickOutcomesOtherThanSuccess() {
		val single = pick(null)
		// A null count leaves EXTRA_ALLOW_MULTIPLE out entirely.
		assertFalse(shadowOf(page).peekNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
		answerPicker(Activity.RESULT_CANCELED, null)
		assertPickFailed(runBlocking { single.await() }, "CANCELLED", "已取消选择")

		val unreadable = pick(1)
		// The uri names a file that was never written, so copyUriToCache returns null and the pick
		// fails with COPY_FAILED.
		answerPicker(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(page.filesDir, "gone.mp4"))))
		assertPickFailed(runBlocking { unreadable.await() }, "COPY_FAILED", "文件读取失败")
	}

	@Test
	fun aNewerPickCancelsTheOlderOne() {
		val older = pick(1)
		// Starting a newer pick completes the older one with CANCELLED at once, before any answer
		// is given.
		val newer = pick(1)
		assertTrue(older.isCompleted)
		assertPickFailed(runBlocking { older.await() }, "CANCELLED", "已取消选择")
		// The remaining answer completes the newer pick.
		answerPicker(Activity.RESULT_CANCELED, null)
		assertTrue(newer.isCompleted)
	}
}
