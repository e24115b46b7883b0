package uts.sdk.modules.xjMmsShare

import io.dcloud.uts.UTSJSONObject

/** 选择文件参数（文件类型与数量）。 */
open class PickFilesOptionsJSONObject : UTSJSONObject () {
    /** 文件 MIME 类型，默认 any。 */
    open var mimeType: String? = null
    /** 最多选择数量，2 及以上为多选。 */
    open var count: Number? = null
}
