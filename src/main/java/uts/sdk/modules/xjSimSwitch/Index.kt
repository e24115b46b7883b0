/*
 * Reads the device's SIM subscriptions and sends SMS through a chosen SIM, exposed to JS through
 * the ByJs wrappers at the end. Data comes from the current uni activity's application context,
 * which yields the subscription and telephony managers. Active subscriptions are copied into
 * UTSArrays and turned into SimInfo entries, and one default SMS id marks isDefault.
 * detectSimCapability combines the SIM list, the default SMS id and the per-slot SIM states into a
 * status code with evidence. Sending and opening the composer both validate the subId, the phone
 * numbers and SIM presence before calling SmsManager or starting an Intent, and errors inside
 * their try blocks come back as result objects with a status code.
 */
package uts.sdk.modules.xjSimSwitch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.dcloud.uts.*
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

// 获取当前应用 Context。
@Suppress("__ModuleNull")
fun getAppContext() : Context? {
	// With no uni activity this returns null, and both manager getters below then return null as
	// well.
	val activity = UTSAndroid.uniActivity
	if (activity == null) return null
	return activity.getApplicationContext()
}

// 获取安卓 SIM 订阅管理器。
@Suppress("__ModuleNull")
fun getSubscriptionManager() : SubscriptionManager? {
	val context = getAppContext()
	if (context == null) return null
	return context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
}

// 获取安卓电话管理器。
@Suppress("__ModuleNull")
fun getTelephonyManager() : TelephonyManager? {
	val context = getAppContext()
	if (context == null) return null
	return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
}

// 获取可用 SIM 订阅原始列表。
fun getActiveSubscriptionList() : UTSArray<SubscriptionInfo> {
	val manager = getSubscriptionManager()
	if (manager == null) return utsArrayOf()
	// A null list and an empty list both give an empty array, so callers only need to check
	// length.
	val list = manager.getActiveSubscriptionInfoList()
	if (list == null || list.size == 0) return utsArrayOf()
	val target = utsArrayOf<SubscriptionInfo>()
	for (i in 0 until list.size) {
		target.push(list[i])
	}
	return target
}

// 将系统 SIM 订阅对象转换为插件统一结构。
fun buildSimInfo(info : SubscriptionInfo, defaultSubId : Number) : SimInfo {
	return SimInfo(
		subId = info.subscriptionId,
		slotIndex = info.simSlotIndex,
		name = if (info.carrierName != null) {
			info.carrierName!!.toString()
		} else {
			""
		},
		displayName = if (info.displayName != null) {
			info.displayName!!.toString()
		} else {
			""
		},
		isDefault = numberEquals(info.subscriptionId, defaultSubId)
	)
}

// 删除空白手机号，避免短信 API 收到空收件人。
fun normalizePhoneList(phoneNumbers : UTSArray<String>) : UTSArray<String> {
	val result = utsArrayOf<String>()
	var i : Number = 0
	while (i < phoneNumbers.length) {
		// Each entry is trimmed and blank ones are dropped, so [" 10086 ", "", "  "] becomes
		// ["10086"].
		val phone = phoneNumbers[i].trim()
		if (phone.length > 0) {
			result.push(phone)
		}
		i++
	}
	return result
}

// 根据 subId 查找订阅信息。
fun findSubscriptionBySubId(subId : Number) : SubscriptionInfo? {
	// The system list is queried again on every call with nothing cached, and the first
	// subscription whose id matches is returned.
	val list = getActiveSubscriptionList()
	var i : Number = 0
	while (i < list.length) {
		val info = list.get(i)
		if (numberEquals(info.subscriptionId, subId)) {
			return info
		}
		i++
	}
	return null
}

// 根据指定 SIM 卡获取短信管理器。
fun getSmsManagerBySubId(subId : Number) : SmsManager? {
	return try {
		// Any throwable here, including one from the Int cast, yields null, which sendSmsBySubId
		// reports as SMS_MANAGER_NULL.
		SmsManager.getSmsManagerForSubscriptionId(subId as Int)
	} catch (e : Throwable) {
		null
	}
}

// 过滤 SubId 参数：非数字 / 负数 均直接返回 true（拒绝）。
fun isInvalidSubId(subId : Number) : Boolean {
	// NaN and negative ids such as -1 are rejected, while 0 is accepted.
	return isNaN(subId) || subId < 0
}

// 统一安卓异常错误文本。
fun normalizeSendError(e : Any) : String {
	return try {
		// Throwable.toString includes the exception class name, which detectSimCapability relies
		// on when it searches the text for SecurityException.
		e.toString()
	} catch (err : Throwable) {
		"短信发送失败"
	}
}

// 根据 subId 查找对应的 SIM 卡槽索引，未找到返回 -1。
fun getSlotIndexBySubId(subId : Number) : Number {
	val sub = findSubscriptionBySubId(subId)
	// The -1 sentinel tells openSmsComposerBySubId to skip the slot extras.
	if (sub == null) return -1
	return sub.simSlotIndex
}

// 规范化 ROM/品牌探针字段，统一转为小写 trim 结果。
fun normalizeBuildField(value : String?) : String {
	if (value == null) return ""
	// For example, " Xiaomi " becomes "xiaomi", which matches the lowercase substrings checked in
	// isRestrictedRomBrand.
	return value.trim().toLowerCase()
}

// 构建 SIM 能力检测证据。
fun buildSimCapabilityEvidence(activeSubscriptionCount: Number, defaultSmsSubId: Number, phoneCount: Number, readySlotCount: Number, absentSlotCount: Number, subscriptionManagerAvailable: Boolean): SimCapabilityEvidence {
	return SimCapabilityEvidence(
		activeSubscriptionCount = activeSubscriptionCount,
		defaultSmsSubId = defaultSmsSubId,
		phoneCount = phoneCount,
		readySlotCount = readySlotCount,
		absentSlotCount = absentSlotCount,
		subscriptionManagerAvailable = subscriptionManagerAvailable
	)
}

// 统一构建能力判定结果，附带设备品牌与厂商。
fun buildSimCapabilityResult(code: String, message: String, simList: UTSArray<SimInfo>, recoverable: Boolean, evidence: SimCapabilityEvidence): SimCapabilityResult {
	return SimCapabilityResult(
		success = code == "ok",
		statusCode = code,
		message = message,
		simList = simList,
		recoverable = recoverable,
		deviceBrand = normalizeBuildField(Build.BRAND),
		deviceManufacturer = normalizeBuildField(Build.MANUFACTURER),
		evidence = evidence
	)
}

// 统一不可用提示，只影响文案，不影响数据结构与安卓API行为。
fun getUnifiedSimUnavailableMessage() : String {
	return "当前未检测到可用SIM卡，请确认已插卡，并在系统设置中允许读取手机卡信息"
}

// 判断品牌或厂商是否属于小米/OPPO等受限 ROM 品牌列表。
fun isRestrictedRomBrand(brand: String, manufacturer: String) : Boolean {
	// Joining both fields with "|" lets one substring test cover both, so brand "redmi" or
	// manufacturer "xiaomi" each give true.
	val merged = brand + "|" + manufacturer
	return merged.includes("xiaomi") || merged.includes("redmi") || merged.includes("oppo") || merged.includes("vivo") || merged.includes("realme") || merged.includes("honor")
}

// 主动采集每个物理卡槽状态（null-safe），用于能力证据与诊断。
fun getSlotStates(phoneCount: Number) : UTSArray<Number> {
	val telephonyManager = getTelephonyManager()
	// No telephony manager or a count of 0 or less gives an empty array, which leaves both slot
	// counters in detectSimCapability at 0.
	if (telephonyManager == null || phoneCount <= 0) return utsArrayOf()
	return utsArrayOf<Number>().apply {
		var index : Number = 0
		while (index < phoneCount) {
			val stateResult : Number = try {
				// A failing slot is recorded as SIM_STATE_UNKNOWN, so the array length still
				// equals phoneCount and that slot counts as neither ready nor absent.
				telephonyManager.getSimState(index as Int)
			} catch (e : Throwable) {
				TelephonyManager.SIM_STATE_UNKNOWN
			}
			push(stateResult)
			index++
		}
	}
}

// 检测当前设备是否存在可用 SIM，并给出统一结构用于页面提示与能力回退。
fun detectSimCapability() : SimCapabilityResult {
	val subscriptionManager = getSubscriptionManager()
	val deviceBrand = normalizeBuildField(Build.BRAND)
	val deviceManufacturer = normalizeBuildField(Build.MANUFACTURER)
	if (subscriptionManager == null) {
		// Evidence marks the subscription manager as unavailable, with -1 as the default SMS id
		// and all counts at 0.
		return buildSimCapabilityResult("plugin_error", getUnifiedSimUnavailableMessage(), utsArrayOf(), true, buildSimCapabilityEvidence(0, -1, 0, 0, 0, false))
	}
	try {
		val simList = getSimList()
		val defaultSmsSubId = getDefaultSmsSimId()
		val telephonyManager = getTelephonyManager()
		// phoneCount falls back to 0 when the manager is missing or the call throws, which
		// disables slot probing and leads to sim_empty if no SIM is listed.
		val phoneCount : Number = if (telephonyManager != null) {
			try {
				telephonyManager.phoneCount
			} catch (e : Throwable) {
				0
			}
		} else {
			0
		}
		val slotStates = getSlotStates(phoneCount)
		// READY 与 PIN/PUK/网络锁定计为有卡，ABSENT 计为空槽。
		var readySlotCount: Number = 0
		var absentSlotCount: Number = 0
		var i : Number = 0
		while (i < slotStates.length) {
			val state = slotStates[i]
			// States other than the five listed, such as UNKNOWN or NOT_READY, are counted in
			// neither tally.
			when (state) {
				TelephonyManager.SIM_STATE_READY, TelephonyManager.SIM_STATE_PIN_REQUIRED, TelephonyManager.SIM_STATE_PUK_REQUIRED, TelephonyManager.SIM_STATE_NETWORK_LOCKED -> {
					readySlotCount++
				}
				TelephonyManager.SIM_STATE_ABSENT -> {
					absentSlotCount++
				}
			}
			i++
		}
		val evidence = buildSimCapabilityEvidence(simList.length, defaultSmsSubId, phoneCount, readySlotCount, absentSlotCount, true)
		// Any listed subscription gives "ok", whatever the slot states say.
		if (simList.length > 0) {
			return buildSimCapabilityResult("ok", "已读取到可用SIM卡", simList, false, evidence)
		}
		// 卡槽数量未知或全部卡槽为空时判定为 sim_empty，否则视为卡信息被屏蔽。
		if (phoneCount > 0 && (readySlotCount > 0 || absentSlotCount < phoneCount)) {
			// With no ready slot and no positive default SMS id, for example phoneCount 2, states
			// UNKNOWN and ABSENT, and default -1, the result is privacy_masked whatever the brand.
			if (readySlotCount <= 0 && defaultSmsSubId <= 0) {
				return buildSimCapabilityResult("privacy_masked", getUnifiedSimUnavailableMessage(), utsArrayOf(), true, evidence)
			}
			// Otherwise the brand decides: ready 1 and default 3 give rom_restricted for brand
			// "xiaomi" and privacy_masked for other brands.
			return buildSimCapabilityResult(if (isRestrictedRomBrand(deviceBrand, deviceManufacturer)) {
				"rom_restricted"
			} else {
				"privacy_masked"
			}, getUnifiedSimUnavailableMessage(), utsArrayOf(), true, evidence)
		}
		// This is reached when phoneCount is 0 or every slot is ABSENT, for example 2 absent slots
		// out of 2.
		return buildSimCapabilityResult("sim_empty", getUnifiedSimUnavailableMessage(), utsArrayOf(), true, evidence)
	} catch (e : Throwable) {
		val errorText = normalizeSendError(e)
		// Only SecurityException text maps to permission_denied, and the evidence is zeroed but
		// still marks the subscription manager as available.
		val statusCode = if (errorText.includes("SecurityException")) {
			"permission_denied"
		} else {
			"plugin_error"
		}
		return buildSimCapabilityResult(statusCode, getUnifiedSimUnavailableMessage(), utsArrayOf(), true, buildSimCapabilityEvidence(0, -1, 0, 0, 0, true))
	}
}

// 获取安卓系统当前默认短信 SIM 订阅 ID。
fun getDefaultSmsSimId() : Number {
	return try {
		// Any throwable is turned into -1, which isInvalidSubId would reject and which matches no
		// active SIM.
		SubscriptionManager.getDefaultSmsSubscriptionId()
	} catch (e : Throwable) {
		-1
	}
}

// 获取当前可用 SIM 卡列表。
fun getSimList() : UTSArray<SimInfo> {
	// The default id is read once, so every entry in one list is compared against the same value.
	val defaultSubId = getDefaultSmsSimId()
	val list = getActiveSubscriptionList()
	val result = utsArrayOf<SimInfo>()
	var i : Number = 0
	while (i < list.length) {
		val info = list.get(i)
		result.push(buildSimInfo(info, defaultSubId))
		i++
	}
	return result
}

// 检测指定 SIM 卡是否可用。
fun isSimReady(subId : Number) : CheckResult {
	if (isInvalidSubId(subId)) {
		return CheckResult(
			success = false,
			message = "无效的SIM卡ID"
		)
	}
	// A non-negative id still fails here unless it belongs to a currently active subscription.
	val subInfo = findSubscriptionBySubId(subId)
	if (subInfo == null) {
		return CheckResult(
			success = false,
			message = "指定SIM卡不可用或已移除"
		)
	}
	return CheckResult(
		success = true,
		message = "SIM卡可用"
	)
}

// 使用指定 SIM 卡发送短信，支持长短信自动拆分。
fun sendSmsBySubId(options : SendSmsOptions) : SendResult {
	val subId = options.subId
	// The phone number is trimmed but the content is not, so content made only of spaces passes
	// the emptiness check.
	val phone = options.phone.trim()
	val message = options.content
	// 先做 SIM 与入参基础校验，避免无意义调用系统短信接口。
	if (isInvalidSubId(subId)) {
		return SendResult(
			success = false,
			message = "无效的SIM卡ID",
			subId = subId,
			phone = phone,
			isLongSms = false,
			segmentCount = 0,
			statusCode = "INVALID_SUB_ID"
		)
	}
	if (phone.length == 0) {
		return SendResult(
			success = false,
			message = "手机号不能为空",
			subId = subId,
			phone = phone,
			isLongSms = false,
			segmentCount = 0,
			statusCode = "EMPTY_PHONE"
		)
	}
	if (message.length == 0) {
		return SendResult(
			success = false,
			message = "短信内容不能为空",
			subId = subId,
			phone = phone,
			isLongSms = false,
			segmentCount = 0,
			statusCode = "EMPTY_CONTENT"
		)
	}
	// The checks run from cheapest to system queries, so with several problems the first one
	// decides the status code; subId -1 with an empty phone gives INVALID_SUB_ID.
	val simStatus = isSimReady(subId)
	if (!simStatus.success) {
		return SendResult(
			success = false,
			message = simStatus.message,
			subId = subId,
			phone = phone,
			isLongSms = false,
			segmentCount = 0,
			statusCode = "SIM_NOT_READY"
		)
	}
	val smsManager = getSmsManagerBySubId(subId)
	if (smsManager == null) {
		return SendResult(
			success = false,
			message = "无法获取指定SIM卡短信管理器",
			subId = subId,
			phone = phone,
			isLongSms = false,
			segmentCount = 0,
			statusCode = "SMS_MANAGER_NULL"
		)
	}
	try {
		// 长短信在插件内部按系统短信管理器规则自动拆分，页面层只需要提交完整文本。
		val parts = smsManager.divideMessage(message)
		// A null or empty split is reported as DIVIDE_MESSAGE_FAILED without anything being sent.
		if (parts == null || parts.size == 0) {
			return SendResult(
				success = false,
				message = "短信内容拆分失败",
				subId = subId,
				phone = phone,
				isLongSms = false,
				segmentCount = 0,
				statusCode = "DIVIDE_MESSAGE_FAILED"
			)
		}
		if (parts.size == 1) {
			// No sent or delivery intents are passed, so success only means the request was handed
			// to the system.
			smsManager.sendTextMessage(phone, null, message, null, null)
			return SendResult(
				success = true,
				message = "短信发送请求已提交",
				subId = subId,
				phone = phone,
				isLongSms = false,
				segmentCount = 1,
				statusCode = ""
			)
		}
		// For example, a text split into 3 parts returns isLongSms true and segmentCount 3.
		smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
		return SendResult(
			success = true,
			message = "长短信发送请求已提交",
			subId = subId,
			phone = phone,
			isLongSms = true,
			segmentCount = parts.size,
			statusCode = ""
		)
	} catch (e : Throwable) {
		// The message holds the exception's toString text, including its class name.
		return SendResult(
			success = false,
			message = normalizeSendError(e),
			subId = subId,
			phone = phone,
			isLongSms = false,
			segmentCount = 0,
			statusCode = "SEND_FAILED"
		)
	}
}

// 使用用户选择的 SIM 卡打开系统短信编辑窗口，兼容不同系统的短信卡参数。
fun openSmsComposerBySubId(options : OpenSmsComposerOptions) : CheckResult {
	// The activity is checked before any input, so ACTIVITY_NULL takes precedence over every
	// validation code.
	val activity = UTSAndroid.uniActivity
	if (activity == null) {
		return CheckResult(
			success = false,
			message = "当前页面不可用，无法打开短信窗口",
			statusCode = "ACTIVITY_NULL"
		)
	}
	val subId = options.subId
	// The same normalized list drives both the emptiness check and the recipient URI.
	val phoneNumbers = normalizePhoneList(options.phoneNumbers)
	val content = options.content
	if (isInvalidSubId(subId)) {
		return CheckResult(
			success = false,
			message = "无效的SIM卡ID",
			statusCode = "INVALID_SUB_ID"
		)
	}
	if (phoneNumbers.length == 0) {
		return CheckResult(
			success = false,
			message = "手机号不能为空",
			statusCode = "EMPTY_PHONE"
		)
	}
	val simStatus = isSimReady(subId)
	if (!simStatus.success) {
		return CheckResult(
			success = false,
			message = simStatus.message,
			statusCode = "SIM_NOT_READY"
		)
	}
	try {
		// Android 短信编辑页没有统一公开参数声明双卡选项，这里写入常见 ROM 兼容字段。
		val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumbers.join(";")))
		intent.putExtra("sms_body", content)
		// The same subscription id is written under four keys so that whichever key the composer
		// reads finds it.
		intent.putExtra("subscription", subId as Int)
		intent.putExtra("subscription_id", subId as Int)
		intent.putExtra("sub_id", subId as Int)
		intent.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subId as Int)
		// 同步写入卡槽索引字段，提高双卡系统建议 SIM 卡的命中率。
		val slotIndex = getSlotIndexBySubId(subId)
		// The slot extras are written only when the subscription was found, because a slot index
		// of -1 skips them.
		if (slotIndex >= 0) {
			intent.putExtra("slot_id", slotIndex as Int)
			intent.putExtra("simSlot", slotIndex as Int)
			intent.putExtra("sim_slot", slotIndex as Int)
		}
		// A failure here, such as no activity handling SENDTO, is caught and reported as
		// OPEN_SMS_COMPOSER_FAILED.
		activity.startActivity(intent)
		return CheckResult(
			success = true,
			message = "已打开系统短信窗口",
			statusCode = ""
		)
	} catch (e : Throwable) {
		return CheckResult(
			success = false,
			message = "打开系统短信窗口失败：" + normalizeSendError(e),
			statusCode = "OPEN_SMS_COMPOSER_FAILED"
		)
	}
}

// 供 JS 调用的导出函数，直接转发到对应实现。
fun detectSimCapabilityByJs() : SimCapabilityResult {
	return detectSimCapability()
}

fun getDefaultSmsSimIdByJs() : Number {
	return getDefaultSmsSimId()
}

fun getSimListByJs() : UTSArray<SimInfo> {
	return getSimList()
}

fun isSimReadyByJs(subId : Number) : CheckResult {
	return isSimReady(subId)
}

fun sendSmsBySubIdByJs(options : SendSmsOptionsJSONObject) : SendResult {
	// The JSON fields are copied into the typed options class that the implementation takes.
	return sendSmsBySubId(SendSmsOptions(
		subId = options.subId,
		phone = options.phone,
		content = options.content
	))
}

fun openSmsComposerBySubIdByJs(options : OpenSmsComposerOptionsJSONObject) : CheckResult {
	return openSmsComposerBySubId(OpenSmsComposerOptions(
		subId = options.subId,
		phoneNumbers = options.phoneNumbers,
		content = options.content
	))
}
