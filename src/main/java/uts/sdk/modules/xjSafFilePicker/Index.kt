/*
 * Starts the system document picker from the current uni activity and turns its activity result
 * into a promise of the cached file's path, name and size, while the download and save calls pass
 * straight to SafFilePickerNative. chooseXlsxFile sets isPicking and stores the result listener
 * before launching the activity, and the listener clears both once a result with REQUEST_CODE
 * arrives. The ByJs functions wrap the same lambdas, with the chooser's promise turned into a
 * Deferred.
 */
package uts.sdk.modules.xjSafFilePicker

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

val REQUEST_CODE = 0x90C5  // 文档选择器请求码

// 当前有效的回调引用（用于移除监听器）
var activityResultListener: ((Int, Int, Intent?) -> Unit)? = null

// 防重复调起标记
var isPicking = false

// ============================================================
// 核心 action：调起系统文档选择器，返回缓存文件信息
// success → ChooseXlsxFileResult { path, name, size }
// fail    → UTSError
// ============================================================
val chooseXlsxFile: () -> UTSPromise<ChooseXlsxFileResult> = {
  UTSPromise<ChooseXlsxFileResult> { resolve, reject ->
    if (isPicking) {
      // A second call while a pick is pending fails at once with picker_busy instead of
      // registering another listener.
      reject(UTSError("picker_busy"))
      return@UTSPromise
    }

    val uniActivity = UTSAndroid.getUniActivity()
    if (uniActivity == null) {
      reject(UTSError("activity_unavailable"))
      return@UTSPromise
    }

    // Set only after the activity check, so an activity_unavailable rejection leaves the flag
    // false.
    isPicking = true

    // 注册 onAppActivityResult 监听器
    activityResultListener = { requestCode: Int, resultCode: Int, resultData: Intent? ->
      if (requestCode == REQUEST_CODE) {
        // 移除监听器，防止重复触发
        clearActivityResultListener()
        // Reset before the copy runs, so success, copy_failed and picker_cancelled all free the
        // picker for the next call.
        isPicking = false

        if (resultCode == Activity.RESULT_OK) {
          val uri = resultData?.data
          val ok = SafFilePickerNative.copyToCache(uri)
          if (ok) {
            resolve(ChooseXlsxFileResult(
              SafFilePickerNative.cachedPath,
              SafFilePickerNative.cachedName,
              SafFilePickerNative.cachedSize
            ))
          } else {
            reject(UTSError("copy_failed"))
          }
        } else {
          // 用户取消或系统错误
          reject(UTSError("picker_cancelled"))
        }
      }
    }

    // Registered before startActivityForResult so the listener exists by the time the result is
    // delivered.
    UTSAndroid.onAppActivityResult(activityResultListener!!)

    // 调起系统 SAF 选择器
    val intent = SafFilePickerNative.createOpenDocumentIntent()
    uniActivity.startActivityForResult(intent, REQUEST_CODE)
  }
}

val enqueueXlsxDownload: (String, String, String) -> Number = { url: String, fileName: String, authorization: String ->
  SafFilePickerNative.enqueueXlsxDownload(url, fileName, authorization)
}

val saveXlsxToDownloads: (String, String) -> Boolean = { sourcePath: String, fileName: String ->
  SafFilePickerNative.saveXlsxToDownloads(sourcePath, fileName)
}

fun clearActivityResultListener() {
  val listener = activityResultListener
  if (listener != null) {
    // Passes the same lambda instance that was registered, which is why it is kept in
    // activityResultListener.
    UTSAndroid.offAppActivityResult(listener)
    activityResultListener = null
  }
}

suspend fun chooseXlsxFileByJs(): Deferred<ChooseXlsxFileResult> {
  return chooseXlsxFile().toDeferred()
}

fun enqueueXlsxDownloadByJs(url: String, fileName: String, authorization: String): Number {
  return enqueueXlsxDownload(url, fileName, authorization)
}

fun saveXlsxToDownloadsByJs(sourcePath: String, fileName: String): Boolean {
  return saveXlsxToDownloads(sourcePath, fileName)
}
