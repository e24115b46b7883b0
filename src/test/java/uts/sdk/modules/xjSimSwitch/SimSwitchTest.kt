/*
 * Tests the SIM functions against Robolectric's SubscriptionManager, TelephonyManager and
 * SmsManager shadows. twoSims installs subscriptions 11 and 12 and a default SMS SIM. Tests that
 * skip it see the shadow defaults: one READY slot, no subscriptions and no default. The cases
 * cover the statusCode chosen by detectSimCapabilityByJs, the SIM list and its default, readiness
 * checks, short and multipart sends, refusal codes, and the extras on the composer intent.
 */
package uts.sdk.modules.xjSimSwitch

import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import uts.sdk.modules.PageTest

class SimSwitchTest : PageTest() {
	/**
	 * Getters rather than fields, so each read fetches the service from the application that the
	 * current page belongs to.
	 */
	private val subscriptions get() = page.application.getSystemService(SubscriptionManager::class.java)
	private val telephony get() = page.application.getSystemService(TelephonyManager::class.java)

	/** Two SIMs, 11 in slot 0 and 12 in slot 1; 11 sends SMS by default. */
	private fun twoSims() {
		shadowOf(subscriptions).setActiveSubscriptionInfoList(listOf(
			SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("中国移动").setDisplayName("卡1").buildSubscriptionInfo(),
			SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("中国联通").setDisplayName("卡2").buildSubscriptionInfo(),
		))
		ShadowSubscriptionManager.setDefaultSmsSubscriptionId(11)
		shadowOf(telephony).setPhoneCount(2)
	}

	private fun send(subId: Number, phone: String, content: String) = sendSmsBySubIdByJs(SendSmsOptionsJSONObject().apply {
		this.subId = subId
		this.phone = phone
		this.content = content
	})

	@Test
	fun detectsUsableSims() {
		twoSims()
		val result = detectSimCapabilityByJs()
		assertTrue(result.success)
		assertEquals("ok", result.statusCode)
		assertFalse(result.recoverable)
		assertEquals(2, result.simList.size)
		// readySlotCount is 1 even though there are two slots. twoSims sets no SIM state, so only
		// slot 0 reads READY.
		assertEquals(listOf(2, 11, 2, 1, 0, true), result.evidence.run {
			listOf(activeSubscriptionCount, defaultSmsSubId, phoneCount, readySlotCount, absentSlotCount, subscriptionManagerAvailable)
		})
	}

	@Test
	fun withoutAVisibleSimTheSlotsAndBrandDecide() {
		// One slot, READY by default, no subscription and no default SMS SIM.
		assertEquals("privacy_masked", detectSimCapabilityByJs().statusCode)
		// The same READY slot with no visible subscription becomes rom_restricted under this
		// brand. The brand is reported in lowercase.
		ShadowBuild.setBrand("Xiaomi")
		val restricted = detectSimCapabilityByJs()
		assertEquals("rom_restricted", restricted.statusCode)
		assertEquals("xiaomi", restricted.deviceBrand)
		assertTrue(restricted.recoverable)

		// An UNKNOWN slot falls back to privacy_masked even with the brand still set.
		shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_UNKNOWN)
		assertEquals("privacy_masked", detectSimCapabilityByJs().statusCode)

		// Only an ABSENT slot gives sim_empty, and with it success is false.
		shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT)
		val empty = detectSimCapabilityByJs()
		assertEquals("sim_empty", empty.statusCode)
		assertFalse(empty.success)
		assertEquals(1, empty.evidence.absentSlotCount)
	}

	@Test
	fun aDeniedPermissionIsReported() {
		// With the permission refused, no subscription is counted, but the manager is still
		// reported as available.
		shadowOf(subscriptions).setReadPhoneStatePermission(false)
		val result = detectSimCapabilityByJs()
		assertEquals("permission_denied", result.statusCode)
		assertEquals(0, result.evidence.activeSubscriptionCount)
		assertTrue(result.evidence.subscriptionManagerAvailable)
	}

	@Test
	fun listsTheActiveSims() {
		twoSims()
		val list = getSimListByJs()
		assertEquals(listOf(11, 12), list.map { it.subId })
		assertEquals(listOf(0, 1), list.map { it.slotIndex })
		assertEquals(listOf("中国移动", "中国联通"), list.map { it.name })
		assertEquals(listOf("卡1", "卡2"), list.map { it.displayName })
		// Only 11, the default SMS subscription, has isDefault set.
		assertEquals(listOf(true, false), list.map { it.isDefault })
	}

	@Test
	fun readsTheDefaultSmsSim() {
		// With no default set, -1 is returned.
		assertEquals(-1, getDefaultSmsSimIdByJs())
		twoSims()
		assertEquals(11, getDefaultSmsSimIdByJs())
	}

	@Test
	fun checksThatASimIsActive() {
		twoSims()
		assertTrue(isSimReadyByJs(12).success)
		// A subscription that is not active (13) and an invalid id (-1) get different messages.
		assertEquals("指定SIM卡不可用或已移除", isSimReadyByJs(13).message)
		assertEquals("无效的SIM卡ID", isSimReadyByJs(-1).message)
	}

	@Test
	fun sendsAShortSmsThroughTheChosenSim() {
		twoSims()
		// The spaces around the number are trimmed before sending. On success, statusCode is "".
		val result = send(12, " 10010 ", "查询余额")
		assertTrue(result.success)
		assertEquals("", result.statusCode)
		assertFalse(result.isLongSms)
		assertEquals(1, result.segmentCount)
		val params = shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).lastSentTextMessageParams
		assertEquals("10010", params.destinationAddress)
		assertEquals("查询余额", params.text)
	}

	@Test
	fun aLongSmsGoesInParts() {
		twoSims()
		// segmentCount has to match the number of parts actually passed to
		// sendMultipartTextMessage.
		val result = send(11, "10086", "a".repeat(400))
		assertTrue(result.isLongSms)
		assertEquals(3, result.segmentCount)
		assertEquals(3, shadowOf(SmsManager.getSmsManagerForSubscriptionId(11)).lastSentMultipartTextMessageParams.parts.size)
	}

	@Test
	fun refusalsHaveTheirStatusCodes() {
		twoSims()
		// Each call breaks exactly one field, so each code maps to its own check.
		assertEquals("INVALID_SUB_ID", send(-1, "10086", "hi").statusCode)
		assertEquals("EMPTY_PHONE", send(11, "  ", "hi").statusCode)
		assertEquals("EMPTY_CONTENT", send(11, "10086", "").statusCode)
		val removed = send(13, "10086", "hi")
		assertEquals("SIM_NOT_READY", removed.statusCode)
		assertEquals("指定SIM卡不可用或已移除", removed.message)
		assertFalse(removed.success)
		// A refused send reports zero segments.
		assertEquals(0, removed.segmentCount)
	}

	@Test
	fun opensTheComposerWithTheSimsSubIdAndSlot() {
		twoSims()
		val result = openSmsComposerBySubIdByJs(OpenSmsComposerOptionsJSONObject().apply {
			subId = 12
			// The blank number is dropped and the others are trimmed, then joined with ';' into
			// "smsto:10086;10010".
			phoneNumbers = _uA(" 10086", "", "10010 ")
			content = "你好"
		})
		assertTrue(result.success)
		val intent = shadowOf(page).nextStartedActivity
		assertEquals(Intent.ACTION_SENDTO, intent.action)
		assertEquals(Uri.parse("smsto:10086;10010"), intent.data)
		assertEquals("你好", intent.getStringExtra("sms_body"))
		// The subscription id 12 is put under four keys and slot 1 under three, so the test checks
		// every key.
		for (key in listOf("subscription", "subscription_id", "sub_id", "android.telephony.extra.SUBSCRIPTION_INDEX")) {
			assertEquals(12, intent.getIntExtra(key, -1))
		}
		for (key in listOf("slot_id", "simSlot", "sim_slot")) {
			assertEquals(1, intent.getIntExtra(key, -1))
		}
	}
}
