package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.UTSJSONObject

/** 短信发送容器参数（目标 subId、收件手机号、正文）。 */
open class SendSmsOptionsJSONObject : UTSJSONObject () {
    /** 目标 SIM 的订阅 ID。 */
    open lateinit var subId: Number
    /** 收件手机号或短号。 */
    open lateinit var phone: String
    /** 短信正文。 */
    open lateinit var content: String
}
