package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Outcome of a SIM check or of opening the SMS composer; only statusCode may be null, and it
 * defaults to null.
 */
open class CheckResult (
    @JsonNotNull
    open var success: Boolean = false,
    @JsonNotNull
    open var message: String,
    open var statusCode: String? = null,
) : UTSObject()
