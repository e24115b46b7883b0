package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every field except errCode is marked JsonNotNull. errCode is optional and defaults to null, and
 * ok defaults to false.
 */
open class PickFilesResult (
  @JsonNotNull
  open var ok: Boolean = false,
  @JsonNotNull
  open var message: String,
  @JsonNotNull
  open var filePaths: UTSArray<String>,
  @JsonNotNull
  open var fileSizes: UTSArray<Number>,
  @JsonNotNull
  open var videoDurations: UTSArray<Number>,
  @JsonNotNull
  open var videoWidths: UTSArray<Number>,
  @JsonNotNull
  open var videoHeights: UTSArray<Number>,
  @JsonNotNull
  open var videoBitrates: UTSArray<Number>,
  open var errCode: String? = null,
) : UTSObject() {
}
