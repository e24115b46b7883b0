package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Result of one SIM capability probe; every field is required, success and recoverable default to
 * false, and evidence holds the counts behind statusCode.
 */
open class SimCapabilityResult (
    /** 本次能力探测是否成功。 */
    @JsonNotNull
    open var success: Boolean = false,
    /** 能力探测决策码。 */
    @JsonNotNull
    open var statusCode: String,
    /** 结果说明。 */
    @JsonNotNull
    open var message: String,
    /** 读取到的 SIM 信息列表。 */
    @JsonNotNull
    open var simList: UTSArray<SimInfo>,
    /** 是否可恢复。 */
    @JsonNotNull
    open var recoverable: Boolean = false,
    /** 设备品牌。 */
    @JsonNotNull
    open var deviceBrand: String,
    /** 设备厂商。 */
    @JsonNotNull
    open var deviceManufacturer: String,
    /** 能力探测证据。 */
    @JsonNotNull
    open var evidence: SimCapabilityEvidence,
) : UTSObject()
