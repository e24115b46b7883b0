package uts.sdk.modules.xjSafFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Index.kt fills size from the native cachedSize.
 */
open class ChooseXlsxFileResult (
  @JsonNotNull
  open var path: String,
  @JsonNotNull
  open var name: String,
  @JsonNotNull
  open var size: Number,
) : UTSObject() {
}
