package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/** 打开系统短信/彩信分享界面参数（手机号、内容与同类型附件）。 */
open class OpenMmsShareOptionsJSONObject : UTSJSONObject () {
    /** 收件手机号。 */
    open lateinit var phone: String
    /** 短信内容。 */
    open lateinit var content: String
    /** 附件路径列表。 */
    open var filePaths: UTSArray<String>? = null
    /** 附件类型。 */
    open var fileType: String? = null
}
