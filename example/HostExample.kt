// Does the uni-app x host's part under Robolectric, the Android host here: hands the current page's
// Activity to UTSAndroid, passes its activity results on, and calls each plugin's ...ByJs start
// once, printing what it returns. Run: mvn -B -q test -Dtest=HostExample
package example

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject
import io.dcloud.uts._uA
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import uts.sdk.modules.xjMmsShare.OpenMmsShareOptionsJSONObject
import uts.sdk.modules.xjMmsShare.PickFilesOptionsJSONObject
import uts.sdk.modules.xjMmsShare.openMmsShareByJs
import uts.sdk.modules.xjMmsShare.pickFilesByJs
import uts.sdk.modules.xjSafFilePicker.chooseXlsxFileByJs
import uts.sdk.modules.xjSafFilePicker.enqueueXlsxDownloadByJs
import uts.sdk.modules.xjSafFilePicker.saveXlsxToDownloadsByJs
import uts.sdk.modules.xjShare.ShareTextFailImpl
import uts.sdk.modules.xjShare.ShareTextOptionsJSONObject
import uts.sdk.modules.xjShare.shareTextByJs
import uts.sdk.modules.xjSimSwitch.OpenSmsComposerOptionsJSONObject
import uts.sdk.modules.xjSimSwitch.SendSmsOptionsJSONObject
import uts.sdk.modules.xjSimSwitch.detectSimCapabilityByJs
import uts.sdk.modules.xjSimSwitch.getDefaultSmsSimIdByJs
import uts.sdk.modules.xjSimSwitch.getSimListByJs
import uts.sdk.modules.xjSimSwitch.isSimReadyByJs
import uts.sdk.modules.xjSimSwitch.openSmsComposerBySubIdByJs
import uts.sdk.modules.xjSimSwitch.sendSmsBySubIdByJs
import java.io.File

/** The page: the host passes its activity results on to the plugins' listeners. */
class HostPageActivity : Activity() {
	/**
	 * Calls super first, then forwards the same three values to UTSAndroid.dispatchActivityResult.
	 * A picker that a plugin starts from this page therefore gets its answer only through this
	 * override, and the receiveResult calls in run rely on that path.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}
}

/**
 * Robolectric simulates the Activity, its shadow, MediaMetadataRetriever and the telephony
 * services inside the JVM, so every plugin call below runs without a device.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * Turns a plugin result into text for printing. ShareTextFailImpl is matched before the
	 * UTSObject branch, so only its errCode and errMsg are printed. For any other UTSObject,
	 * reflection reads the fields declared on its own class (not inherited ones) and calls show on
	 * each value. Collections are also rendered element by element, so nested results print fully.
	 */
	private fun show(value: Any?): String = when (value) {
		is ShareTextFailImpl -> "{errCode=" + value.errCode + ", errMsg=" + value.errMsg + "}"
		is UTSObject -> value.javaClass.declaredFields.joinToString(", ", "{", "}") {
			// Without this, get on a private backing field throws IllegalAccessException.
			it.isAccessible = true
			it.name + "=" + show(it.get(value))
		}
		is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
		else -> value.toString()
	}

	@Test
	fun run() {
		// setup() drives the page through its lifecycle up to resumed. The page is then handed to
		// UTSAndroid before any plugin call, because openMmsShare, for example, reads the current
		// Activity through UTSAndroid.getUniActivity().
		val page = Robolectric.buildActivity(HostPageActivity::class.java).setup().get()
		UTSAndroid.uniActivity = page
		// pageShadow records the pickers the page starts, so their answers can be delivered later.
		val pageShadow = shadowOf(page)
		val app = RuntimeEnvironment.getApplication()

		// Only complete is set, and it prints whatever object it receives, so the line shows
		// either the success or the failure result.
		shareTextByJs(ShareTextOptionsJSONObject().apply {
			text = "今天的账单已生成"
			title = "分享账单"
			complete = { println("shareTextByJs -> " + show(it)) }
		})

		// 64 bytes with the values 0 to 63, so the attachment is a real, readable file.
		val photo = File(page.filesDir, "photo.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
		println("openMmsShareByJs -> " + show(openMmsShareByJs(OpenMmsShareOptionsJSONObject().apply {
			phone = "10086"
			content = "见附件"
			filePaths = _uA(photo.absolutePath)
			fileType = "image"
		})))

		// The picker's result comes back through the page's onActivityResult.
		val clip = File(page.filesDir, "clip.mp4").apply { writeBytes(ByteArray(2048)) }
		val cachedClip = File(page.cacheDir, "clip.mp4").absolutePath
		// The metadata is keyed on the cache path, not on the file in filesDir. copyUriToCache
		// copies the picked document into cacheDir under its name, and readVideoMeta reads that
		// copy. With all four keys present, the meta string is "15000|1920|1080|800000".
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000")
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
		ShadowMediaMetadataRetriever.addMetadata(cachedClip, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000")
		// runBlocking only wraps the suspend call and returns a Deferred. At this point the picker
		// has been started but not answered.
		val picked = runBlocking { pickFilesByJs(PickFilesOptionsJSONObject().apply { mimeType = "video/*" }) }
		// nextStartedActivityForResult takes the picker the page started, and receiveResult sends
		// the chosen file back through HostPageActivity.onActivityResult.
		pageShadow.receiveResult(pageShadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
		// The await comes only after the answer has been delivered, because on this single thread
		// nothing else would answer the picker.
		println("pickFilesByJs -> " + show(runBlocking { picked.await() }))

		val report = File(page.filesDir, "report.xlsx").apply { writeText("xlsx") }
		val chosen = runBlocking { chooseXlsxFileByJs() }
		pageShadow.receiveResult(pageShadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(report)))
		// xlsx holds the cached copy, and its path is the source handed to saveXlsxToDownloadsByJs
		// below.
		val xlsx = runBlocking { chosen.await() }
		println("chooseXlsxFileByJs -> " + show(xlsx))

		println("enqueueXlsxDownloadByJs -> " + enqueueXlsxDownloadByJs("https://example.com/report.xlsx", "report.xlsx", "Bearer token"))
		println("saveXlsxToDownloadsByJs -> " + saveXlsxToDownloadsByJs(xlsx.path, "report.xlsx"))

		// A device with two SIMs; the first sends SMS by default.
		shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
			SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("中国移动").setDisplayName("卡1").buildSubscriptionInfo(),
			SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("中国联通").setDisplayName("卡2").buildSubscriptionInfo(),
		))
		// The default SMS subscription is set on ShadowSubscriptionManager itself, not on an
		// instance.
		ShadowSubscriptionManager.setDefaultSmsSubscriptionId(11)
		shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
			// Two slots, with slot 1 (the slot of subscription 12) set to READY. Slot 0 keeps the
			// shadow's own state.
			setPhoneCount(2)
			setSimState(1, TelephonyManager.SIM_STATE_READY)
		}

		println("detectSimCapabilityByJs -> " + show(detectSimCapabilityByJs()))
		println("getSimListByJs -> " + show(getSimListByJs()))
		println("getDefaultSmsSimIdByJs -> " + getDefaultSmsSimIdByJs())
		// 12 is an active subscription, so this check is expected to succeed.
		println("isSimReadyByJs(12) -> " + show(isSimReadyByJs(12)))
		println("sendSmsBySubIdByJs -> " + show(sendSmsBySubIdByJs(SendSmsOptionsJSONObject().apply {
			subId = 12
			phone = "10010"
			content = "查询余额"
		})))
		// Two recipients on subscription 12, which sits in slot 1.
		println("openSmsComposerBySubIdByJs -> " + show(openSmsComposerBySubIdByJs(OpenSmsComposerOptionsJSONObject().apply {
			subId = 12
			phoneNumbers = _uA("10086", "10010")
			content = "你好"
		})))
	}
}
