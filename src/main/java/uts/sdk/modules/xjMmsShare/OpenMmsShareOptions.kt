package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 打开系统短信/彩信分享界面参数
 */
open class OpenMmsShareOptions(
  /**
   * 收件手机号
   */
  @JsonNotNull
  open var phone: String,
  /**
   * 短信内容
   */
  @JsonNotNull
  open var content: String,
  /**
   * 附件路径列表，空白项会被忽略
   */
  open var filePaths: UTSArray<String>? = null,
  /**
   * 附件类型：image、video、audio 或 file，其他值按 image 处理
   */
  open var fileType: String? = null
) : UTSObject()
