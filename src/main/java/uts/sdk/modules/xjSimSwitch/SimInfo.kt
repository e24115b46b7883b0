package uts.sdk.modules.xjSimSwitch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One entry of simList; every field is required, and isDefault defaults to false unless set.
 */
open class SimInfo (
    /** 当前订阅记录 ID。 */
    @JsonNotNull
    open var subId: Number,
    /** 当前 SIM 槽位。 */
    @JsonNotNull
    open var slotIndex: Number,
    /** 运营商名称。 */
    @JsonNotNull
    open var name: String,
    /** 展示名称。 */
    @JsonNotNull
    open var displayName: String,
    /** 是否为默认短信卡。 */
    @JsonNotNull
    open var isDefault: Boolean = false,
) : UTSObject()
