package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.UTSObject

/**
 * mimeType defaults to any type; a count of 2 or more allows several files.
 */
open class PickFilesOptions (
  open var mimeType: String? = null,
  open var count: Number? = null,
) : UTSObject() {
}
