package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Outcome of openMmsShare; errCode is "" once the system screen is started, else a code that
 * mapErrorMessage turns into message.
 */
open class OpenMmsShareResult (
  @JsonNotNull
  open var ok: Boolean = false,
  @JsonNotNull
  open var message: String,
  open var errCode: String? = null,
) : UTSObject() {
}
