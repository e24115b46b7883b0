/*
 * Checks the chooser Intent that shareTextByJs starts and the order of its callbacks. calls
 * records the name and argument of each callback. Every case expects success or fail first,
 * followed by complete with the very same object. Blank text fails with 9010001. A missing page
 * and a launch that throws both fail with 9010002.
 */
package uts.sdk.modules.xjShare

import android.content.Intent
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.PageTest

class ShareTextTest : PageTest() {
	/**
	 * JUnit creates a new instance for each test, so calls starts empty every time.
	 */
	private val calls = mutableListOf<Pair<String, Any>>()

	private fun share(text: String, title: String? = null) {
		shareTextByJs(ShareTextOptionsJSONObject().apply {
			this.text = text
			this.title = title
			success = { calls.add("success" to it) }
			fail = { calls.add("fail" to it) }
			complete = { calls.add("complete" to it) }
		})
	}

	private fun assertFailed(errCode: Int, errMsg: String) {
		assertEquals(listOf("fail", "complete"), calls.map { it.first })
		val error = calls[0].second as ShareTextFailImpl
		assertEquals(errCode, error.errCode)
		assertEquals(errMsg, error.errMsg)
		assertSame(error, calls[1].second)
	}

	@Test
	fun sharesTrimmedTextThroughTheChooser() {
		// The text is expected trimmed. The title goes both into the chooser's EXTRA_TITLE and
		// into the inner intent's EXTRA_SUBJECT.
		share("  账单已生成 ", "分享账单")
		val chooser = shadowOf(page).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		assertEquals("分享账单", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		assertEquals(Intent.ACTION_SEND, inner.action)
		assertEquals("text/plain", inner.type)
		assertEquals("账单已生成", inner.getStringExtra(Intent.EXTRA_TEXT))
		assertEquals("分享账单", inner.getStringExtra(Intent.EXTRA_SUBJECT))
		assertEquals(listOf("success", "complete"), calls.map { it.first })
		assertEquals("shareText:ok", (calls[0].second as ShareTextSuccess).errMsg)
		assertSame(calls[0].second, calls[1].second)
	}

	@Test
	fun emptyTitleKeepsTheSubjectAndTakesTheDefaultChooserTitle() {
		// With "" as the title, the chooser falls back to its default title, while the inner
		// subject stays "".
		share("hi", "")
		val chooser = shadowOf(page).nextStartedActivity
		assertEquals("分享到", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		assertEquals("", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_SUBJECT))
	}

	@Test
	fun blankTextFailsWith9010001() {
		share("  ")
		assertFailed(9010001, "分享内容不能为空")
	}

	@Test
	fun noPageFailsWith9010002() {
		UTSAndroid.uniActivity = null
		share("hi")
		assertFailed(9010002, "当前无法打开系统分享面板")
	}

	@Test
	fun launchFailureFailsWith9010002() {
		// With checkActivities(true), starting the chooser throws, and the test expects the same
		// 9010002 failure as having no page.
		shadowOf(page.application).checkActivities(true)
		share("hi")
		assertFailed(9010002, "当前无法打开系统分享面板")
	}
}
