package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 短信发送容器参数（目标 subId、收件手机号、正文）。 */
open class SendSmsOptions (
    /** 目标 SIM 的订阅 ID。 */
    @JsonNotNull
    open var subId: Number,
    /** 收件手机号或短号。 */
    @JsonNotNull
    open var phone: String,
    /** 短信正文。 */
    @JsonNotNull
    open var content: String,
) : UTSObject()
