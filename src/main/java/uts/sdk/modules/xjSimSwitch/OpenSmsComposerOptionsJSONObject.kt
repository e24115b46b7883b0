package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/** 打开默认短信应用参数（目标 subId 与待编辑号码/内容）。 */
open class OpenSmsComposerOptionsJSONObject : UTSJSONObject () {
    /** 目标 SIM 的订阅 ID，用于说明本次打开短信应用用于哪一张卡。 */
    open lateinit var subId: Number
    /** 预填充短信的收件人列表。 */
    open lateinit var phoneNumbers: UTSArray<String>
    /** 预填充短信正文。 */
    open lateinit var content: String
}
