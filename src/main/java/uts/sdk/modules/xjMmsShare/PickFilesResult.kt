package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every field except code is marked JsonNotNull. code is optional and defaults to null, and
 * success defaults to false.
 */
open class PickFilesResult (
  @JsonNotNull
  open var success: Boolean = false,
  @JsonNotNull
  open var message: String,
  @JsonNotNull
  open var paths: UTSArray<String>,
  @JsonNotNull
  open var sizes: UTSArray<Number>,
  @JsonNotNull
  open var videoWidths: UTSArray<Number>,
  @JsonNotNull
  open var videoHeights: UTSArray<Number>,
  @JsonNotNull
  open var videoRotations: UTSArray<Number>,
  @JsonNotNull
  open var videoDurations: UTSArray<Number>,
  open var code: String? = null,
) : UTSObject() {
}
