package uts.sdk.modules

import android.content.Intent
import example.HostPageActivity
import io.dcloud.uts.UTSAndroid
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hands a fresh page to UTSAndroid before each test, as the host does. */
@RunWith(RobolectricTestRunner::class)
abstract class PageTest {
	lateinit var page: HostPageActivity

	@Before
	fun handInPage() {
		page = Robolectric.buildActivity(HostPageActivity::class.java).setup().get()
		UTSAndroid.uniActivity = page
	}

	/** Answers the oldest picker that the page started, through the page's onActivityResult. */
	fun answerPicker(resultCode: Int, data: Intent?) {
		val pageShadow = shadowOf(page)
		pageShadow.receiveResult(pageShadow.nextStartedActivityForResult.intent, resultCode, data)
	}
}
