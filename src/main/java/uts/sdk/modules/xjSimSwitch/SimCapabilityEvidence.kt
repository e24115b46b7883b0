/*
 * Holds the counts and flags gathered by one SIM capability probe, and travels as the evidence
 * field of SimCapabilityResult.
 */
package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Every field must be supplied except subscriptionManagerAvailable, which defaults to false.
 */
open class SimCapabilityEvidence (
    @JsonNotNull
    open var activeSubscriptionCount: Number,
    @JsonNotNull
    open var defaultSmsSubId: Number,
    @JsonNotNull
    open var phoneCount: Number,
    @JsonNotNull
    open var readySlotCount: Number,
    @JsonNotNull
    open var absentSlotCount: Number,
    @JsonNotNull
    open var subscriptionManagerAvailable: Boolean = false,
) : UTSObject()
