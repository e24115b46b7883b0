/*
 * Error type handed to fail callbacks, carrying a numeric code.
 */
package uts.sdk.modules.xjShare

import io.dcloud.uniapp.IUniError

interface ShareTextFail: IUniError {
	override var errCode: Number
}
