package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 打开系统短信编辑窗口参数
 */
open class OpenSmsComposerOptions(
  /**
   * SIM卡唯一ID
   */
  @JsonNotNull
  open var subId: Number,
  /**
   * 手机号码列表
   */
  @JsonNotNull
  open var phoneNumbers: UTSArray<String>,
  /**
   * 短信内容
   */
  @JsonNotNull
  open var content: String
) : UTSObject()
