/*
 * Opens a system share or message screen through MmsShareNative, and runs a document picker whose
 * results come back as a UTSPromise. For sharing, openMmsShare trims the caller's paths, drops
 * blank ones and joins the rest into one string. The native call returns an error code, and
 * mapErrorMessage turns it into a user-facing message. For picking, pickFiles stores a listener in
 * the shared pickListener and registers it before starting the picker activity. When the matching
 * result arrives, the listener copies each chosen URI into cache and gathers size and video
 * metadata. The two ByJs functions convert JSON option objects into the typed options and call
 * these functions.
 */
package uts.sdk.modules.xjMmsShare

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.parseInt
import io.dcloud.uts.split
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

/**
 * The native share call receives every attachment path in one string, with this newline between
 * entries.
 */
val PATH_SEPARATOR: String = "\n"
/**
 * The picker is started with this request code, and the listener ignores any activity result that
 * carries a different code.
 */
val PICK_REQUEST_CODE: Int = 0x90D3

// Activity-result listener of the file picker that is currently open, if any
var pickListener: ((Int, Int, Intent?) -> Unit)? = null

/**
 * Only the exact strings "video", "audio" and "file" pass through unchanged. Anything else,
 * including null or "Video", falls back to "image".
 */
fun resolveFileType(type: String?): String {
    if (type == "video") {
        return "video"
    }
    if (type == "audio") {
        return "audio"
    }
    if (type == "file") {
        return "file"
    }
    return "image"
}

// Reads the native "a|b|c|d" metadata string into four numbers; zeros when it is incomplete
fun parseVideoMeta(path: String): UTSArray<Number> {
    // The array starts as four zeros so that every caller gets four entries, which keeps the
    // parallel metadata arrays aligned.
    val result = _uA<Number>(0, 0, 0, 0)
    val parts = MmsShareNative.readVideoMeta(path).split("|")
    // For example, "12|34" gives two parts, so all four values stay zero. Any parts after the
    // fourth are ignored.
    if (parts.length < 4) {
        return result
    }
    // The order is duration, width, height and bitrate, which is the order the picker listener
    // reads with meta[0] to meta[3].
    result[0] = parseInt(parts[0])
    result[1] = parseInt(parts[1])
    result[2] = parseInt(parts[2])
    result[3] = parseInt(parts[3])
    return result
}

/**
 * Exact codes are checked first. Any code starting with START_FAILED has the full code appended to
 * the message, and unknown codes get the generic message.
 */
fun mapErrorMessage(code: String): String {
    if (code == "ACTIVITY_NULL") {
        return "当前页面不可用，无法打开分享界面"
    }
    if (code == "CONTEXT_NULL") {
        return "获取应用上下文失败"
    }
    if (code == "COPY_IMAGE_FAILED") {
        return "附件读取失败，请确认文件路径有效"
    }
    if (code.startsWith("START_FAILED")) {
        return "打开分享界面失败：" + code
    }
    return "打开分享界面失败"
}

/**
 * A null filePaths counts as an empty list, so the native call then gets an empty joined string.
 */
val openMmsShare: (options: OpenMmsShareOptions) -> OpenMmsShareResult = { options ->
    val phone = options.phone
    val content = options.content
    val rawFiles = options.filePaths ?: _uA()
    val fileType = resolveFileType(options.fileType)
    var joined = ""
    var i: Number = 0
    while (i < rawFiles.length) {
        // Entries that are empty after trimming are skipped. For example, [" a ", "", "b"] becomes
        // "a\nb".
        val item = rawFiles[i].trim()
        if (item.length == 0) {
            i++
            continue
        }
        // The separator goes only between entries, so the joined string never starts or ends with
        // one.
        if (joined.length > 0) {
            joined += PATH_SEPARATOR
        }
        joined += item
        i++
    }
    val errCode = MmsShareNative.openMmsShare(phone, content, joined, fileType)
    if (errCode == "") {
        OpenMmsShareResult(ok = true, message = "已打开系统分享/短信界面", errCode = "")
    } else {
        OpenMmsShareResult(ok = false, message = mapErrorMessage(errCode), errCode = errCode)
    }
}

fun openMmsShareByJs(options: OpenMmsShareOptionsJSONObject): OpenMmsShareResult {
    return openMmsShare(OpenMmsShareOptions(
        phone = options.phone,
        content = options.content,
        filePaths = options.filePaths,
        fileType = options.fileType
    ))
}

/**
 * The promise is only ever resolved. Each failure resolves with ok = false, empty arrays and an
 * errCode the caller can check.
 */
val pickFiles: (options: PickFilesOptions) -> UTSPromise<PickFilesResult> = { options ->
    UTSPromise<PickFilesResult> { resolve, _ ->
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            resolve(PickFilesResult(
                ok = false,
                message = "当前页面不可用",
                filePaths = _uA(),
                fileSizes = _uA(),
                videoDurations = _uA(),
                videoWidths = _uA(),
                videoHeights = _uA(),
                videoBitrates = _uA(),
                errCode = "ACTIVITY_NULL"
            ))
            return@UTSPromise
        }
        val ctx = UTSAndroid.getAppContext()
        if (ctx == null) {
            resolve(PickFilesResult(
                ok = false,
                message = "获取应用上下文失败",
                filePaths = _uA(),
                fileSizes = _uA(),
                videoDurations = _uA(),
                videoWidths = _uA(),
                videoHeights = _uA(),
                videoBitrates = _uA(),
                errCode = "CONTEXT_NULL"
            ))
            return@UTSPromise
        }
        // An earlier pick still waiting is answered as cancelled (its listener removes itself),
        // so only the newest picker's result is handled and stale listeners do not pile up.
        pickListener?.invoke(PICK_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        // With no mimeType, the picker accepts any type. count only decides between single and
        // multiple selection.
        val mimeType = options.mimeType ?: "*/*"
        val multi = (options.count ?: 1) > 1
        // A result with a different request code leaves this listener registered and does nothing.
        pickListener = listener@{ requestCode, resultCode, data ->
            if (requestCode == PICK_REQUEST_CODE) {
                // The listener unregisters itself before doing anything else, so it runs once. The
                // cancellation call before a new pick depends on this.
                UTSAndroid.offAppActivityResult(pickListener!!)
                pickListener = null
                // A cancelled pick, or one that returns no Intent, resolves as CANCELLED.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    resolve(PickFilesResult(
                        ok = false,
                        message = "已取消选择",
                        filePaths = _uA(),
                        fileSizes = _uA(),
                        videoDurations = _uA(),
                        videoWidths = _uA(),
                        videoHeights = _uA(),
                        videoBitrates = _uA(),
                        errCode = "CANCELLED"
                    ))
                    return@listener
                }
                // These six arrays are parallel, so index i in each one describes the same copied
                // file.
                val filePaths = _uA<String>()
                val fileSizes = _uA<Number>()
                val videoDurations = _uA<Number>()
                val videoWidths = _uA<Number>()
                val videoHeights = _uA<Number>()
                val videoBitrates = _uA<Number>()
                val clipData = data.clipData
                // Multi-select results arrive as clipData. A single pick arrives in data.data.
                if (clipData != null) {
                    var i = 0
                    while (i < clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        val path = MmsShareNative.copyUriToCache(ctx, uri)
                        // A URI that fails to copy is skipped in every array. For example, if
                        // three files are picked and one copy fails, each array has length 2.
                        if (path != null) {
                            filePaths.push(path)
                            fileSizes.push(MmsShareNative.getFileSize(path))
                            val meta = parseVideoMeta(path)
                            videoDurations.push(meta[0])
                            videoWidths.push(meta[1])
                            videoHeights.push(meta[2])
                            videoBitrates.push(meta[3])
                        }
                        i++
                    }
                } else {
                    val uri = data.data
                    if (uri != null) {
                        val path = MmsShareNative.copyUriToCache(ctx, uri)
                        if (path != null) {
                            filePaths.push(path)
                            fileSizes.push(MmsShareNative.getFileSize(path))
                            val meta = parseVideoMeta(path)
                            videoDurations.push(meta[0])
                            videoWidths.push(meta[1])
                            videoHeights.push(meta[2])
                            videoBitrates.push(meta[3])
                        }
                    }
                }
                // The result is a success only when at least one file was copied. Otherwise it
                // resolves as COPY_FAILED.
                if (filePaths.length > 0) {
                    resolve(PickFilesResult(true, "已选择文件", filePaths, fileSizes, videoDurations, videoWidths, videoHeights, videoBitrates, ""))
                } else {
                    resolve(PickFilesResult(
                        ok = false,
                        message = "文件读取失败",
                        filePaths = _uA(),
                        fileSizes = _uA(),
                        videoDurations = _uA(),
                        videoWidths = _uA(),
                        videoHeights = _uA(),
                        videoBitrates = _uA(),
                        errCode = "COPY_FAILED"
                    ))
                }
            }
        }
        // The listener is registered before the picker starts so the activity result is not
        // missed.
        UTSAndroid.onAppActivityResult(pickListener!!)
        activity.startActivityForResult(
            MmsShareNative.createOpenDocumentIntent(mimeType, multi),
            PICK_REQUEST_CODE
        )
    }
}

/**
 * The JS options are converted to typed options and passed to pickFiles, and the promise is
 * returned as a Deferred.
 */
suspend fun pickFilesByJs(options: PickFilesOptionsJSONObject): Deferred<PickFilesResult> {
    return pickFiles(PickFilesOptions(
        mimeType = options.mimeType,
        count = options.count
    )).toDeferred()
}
