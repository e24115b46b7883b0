/*
 * Shares plain text through the Android system chooser and reports the outcome through optional
 * callbacks. Empty trimmed text or a missing activity fails early with a coded error, and complete
 * runs after success or fail with the same object.
 */
package uts.sdk.modules.xjShare

import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA

val UniErrorSubject = "xj-share"

val ShareTextErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(9010001, "分享内容不能为空"),
	_uA(9010002, "当前无法打开系统分享面板"),
))

val shareText = fun(options: ShareTextOptions){
	// Whitespace-only text such as "  " trims to empty and fails with 9010001.
	val text = options.text.trim()
	if (text.isEmpty()) {
		val fail = ShareTextFailImpl(9010001)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
		return
	}

	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		val fail = ShareTextFailImpl(9010002)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
		return
	}

	val intent = Intent(Intent.ACTION_SEND)
	intent.setType("text/plain")
	intent.putExtra(Intent.EXTRA_TEXT, text)
	if (options.title != null) {
		intent.putExtra(Intent.EXTRA_SUBJECT, options.title!!)
	}

	// A null or empty title falls back to the default chooser label.
	val chooserTitle = if (options.title != null && options.title!!.length > 0) options.title!! else "分享到"
	val chooser = Intent.createChooser(intent, chooserTitle)
	try {
		activity.startActivity(chooser)
	} catch (e: Throwable) {
		val fail = ShareTextFailImpl(9010002)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
		return
	}
	// Success only means the chooser opened, not that the user finished sharing.
	val successResult = ShareTextSuccess("shareText:ok")
	options.success?.invoke(successResult)
	options.complete?.invoke(successResult)
}

/**
 * Wraps the JS-side callbacks so that each result is passed through unchanged.
 */
fun shareTextByJs(options: ShareTextOptionsJSONObject) {
	shareText(ShareTextOptions(
		text = options.text,
		title = options.title,
		success = fun(result) { options.success?.invoke(result) },
		fail = fun(error) { options.fail?.invoke(error) },
		complete = fun(result) { options.complete?.invoke(result) },
	))
}
