package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Outcome of one SMS send; only statusCode may be null, and it defaults to null.
 */
open class SendResult (
    @JsonNotNull
    open var success: Boolean = false,
    @JsonNotNull
    open var message: String,
    @JsonNotNull
    open var subId: Number,
    @JsonNotNull
    open var phone: String,
    @JsonNotNull
    open var isLongSms: Boolean = false,
    @JsonNotNull
    open var segmentCount: Number,
    open var statusCode: String? = null,
) : UTSObject()
