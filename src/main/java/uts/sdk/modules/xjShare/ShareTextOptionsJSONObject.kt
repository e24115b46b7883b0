/*
 * Options read by shareTextByJs. ShareTextTest expects success or fail to be called first, then
 * complete with that same object.
 */
package uts.sdk.modules.xjShare

import io.dcloud.uts.UTSJSONObject

/** shareTextByJs 的参数（分享文本、标题与回调）。 */
open class ShareTextOptionsJSONObject : UTSJSONObject () {
	/** 分享文本。 */
	open lateinit var text: String
	/** 分享标题。 */
	open var title: String? = null
	open var success: ((result: ShareTextSuccess) -> Unit)? = null
	open var fail: ((error: ShareTextFail) -> Unit)? = null
	open var complete: ((result: Any) -> Unit)? = null
}
