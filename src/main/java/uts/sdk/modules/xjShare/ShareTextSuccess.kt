/*
 * Result given to success and complete; shareText sets errMsg to "shareText:ok".
 */
package uts.sdk.modules.xjShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ShareTextSuccess(
	@JsonNotNull
	open var errMsg: String,
): UTSObject()
