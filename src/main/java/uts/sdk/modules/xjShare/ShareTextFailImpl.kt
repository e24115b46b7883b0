/*
 * Builds share errors tagged with the module subject; a code missing from the table gets an empty
 * message.
 */
package uts.sdk.modules.xjShare

import io.dcloud.uniapp.UniError

open class ShareTextFailImpl : UniError, ShareTextFail {
	override lateinit var errCode: Number

	constructor(errCode: Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		this.errMsg = ShareTextErrors[errCode] ?: ""
	}
}
