/*
 * Input for shareText: required text, an optional title used as both subject and chooser label,
 * and optional outcome callbacks.
 */
package uts.sdk.modules.xjShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ShareTextOptions(
	@JsonNotNull
	open var text: String,
	
	open var title: String? = null,
	
	open var success: ((result: ShareTextSuccess) -> Unit)? = null,

	open var fail: ((error: ShareTextFail) -> Unit)? = null,

	open var complete: ((result: Any) -> Unit)? = null,
): UTSObject()
