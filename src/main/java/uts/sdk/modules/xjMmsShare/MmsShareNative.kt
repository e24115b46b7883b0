/*
 * Native half of the MMS share module: it builds the document picker, copies picked documents into
 * the app cache and reports their size and video metadata, and opens the system SMS/MMS screen.
 * openMmsShare receives all attachment paths as one string, splits it on PATH_SEPARATOR, and
 * copies each file into MediaStore through copyToMediaStore so that the receiving app gets a
 * content uri it may read. Failures are reported as null, "" or short code strings rather than
 * thrown. openMmsShare needs both the current Activity and the app Context from UTSAndroid.
 */
package uts.sdk.modules.xjMmsShare

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.Locale

object MmsShareNative {

    /**
     * EXTRA_ALLOW_MULTIPLE is put only when multi is true. For a single pick the extra is absent
     * rather than false, which MmsShareTest checks with hasExtra.
     */
    fun createOpenDocumentIntent(mimeType: String, multi: Boolean): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType(mimeType)
        if (multi) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        return intent
    }

    // Copies a picked document into the app cache under its display name; null when it can't be
    // read or written.
    fun copyUriToCache(ctx: Context, uri: Uri): String? {
        // The cache name is taken from the first source that yields one: the DISPLAY_NAME column,
        // then the uri's last path segment, then "picked_file". Only the part after the last '/'
        // is kept, so "dir/a.mp4" becomes "a.mp4". A second pick with the same name overwrites the
        // earlier copy.
        try {
            val resolver = ctx.contentResolver
            var name = ""
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    name = it.getString(0)
                }
            }
            if (name.isEmpty()) {
                name = uri.lastPathSegment ?: ""
            }
            name = name.substringAfterLast('/')
            val target = File(ctx.cacheDir, if (name.isEmpty()) "picked_file" else name)
            // A null stream and any exception both end in null, so callers only ever need to test
            // for null.
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source ->
                target.outputStream().use { source.copyTo(it) }
            }
            return target.absolutePath
        } catch (e: Exception) {
            return null
        }
    }

    fun getFileSize(path: String): Number {
        // File.length() returns 0 for a missing file, so this never fails. The Long comes back
        // boxed as Number.
        return File(path).length()
    }

    // "duration|width|height|bitrate" (ms, px, px, bit/s); "" when nothing can be read
    fun readVideoMeta(path: String): String {
        // release() runs in finally, so the retriever is freed on every return path, including the
        // catch.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val values = intArrayOf(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_BITRATE
            ).map { retriever.extractMetadata(it) }
            // A missing key becomes "0" only when at least one key could be read. For example, a
            // duration alone gives "15000|0|0|0".
            if (values.all { it == null }) {
                return ""
            }
            return values.joinToString("|") { it ?: "0" }
        } catch (e: Exception) {
            return ""
        } finally {
            retriever.release()
        }
    }

    // "" once the system screen is started, else a code that mapErrorMessage knows
    fun openMmsShare(phone: String, content: String, joinedPaths: String, fileType: String): String {
        val activity = UTSAndroid.getUniActivity() ?: return "ACTIVITY_NULL"
        val ctx = UTSAndroid.getAppContext() ?: return "CONTEXT_NULL"
        val intent: Intent
        // With no attachments, this opens the plain SMS composer: SENDTO smsto:<phone> with the
        // text in sms_body.
        if (joinedPaths.isEmpty()) {
            intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone))
            intent.putExtra("sms_body", content)
        } else {
            val uris = ArrayList<Uri>()
            // Blank entries must already be removed by the caller. An empty piece makes File("")
            // fail isFile in copyToMediaStore, and then the whole share returns COPY_IMAGE_FAILED.
            for (path in joinedPaths.split(PATH_SEPARATOR)) {
                uris.add(copyToMediaStore(ctx, path, fileType) ?: return "COPY_IMAGE_FAILED")
            }
            // A single uri goes as one EXTRA_STREAM on ACTION_SEND. Two or more go as an ArrayList
            // on ACTION_SEND_MULTIPLE.
            if (uris.size == 1) {
                intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            intent.setType(when (fileType) {
                "image" -> "image/*"
                "video" -> "video/*"
                "audio" -> "audio/*"
                else -> "*/*"
            })
            // Without this grant, the receiving app cannot open the MediaStore uris. The content
            // is put under both sms_body and EXTRA_TEXT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra("address", phone)
            intent.putExtra("sms_body", content)
            intent.putExtra(Intent.EXTRA_TEXT, content)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Throwable) {
            // This also catches the exception thrown when no app handles the intent. The code
            // takes the exception's message, or its class name when the message is null.
            return "START_FAILED:" + (e.message ?: e.javaClass.simpleName)
        }
        return ""
    }

    // Copies an attachment into the MediaStore collection of its type, so that the receiving app
    // can read it; null when it can't be read or written, or below Android 10 (as in
    // saveXlsxToDownloads).
    private fun copyToMediaStore(ctx: Context, path: String, fileType: String): Uri? {
        val source = File(path)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !source.isFile() || !source.canRead()) {
            return null
        }
        // The collection and the folder are chosen together from fileType. For example, "video"
        // goes into the Video collection under Movies, and any unknown type goes into Downloads.
        val collection = when (fileType) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        val folder = when (fileType) {
            "image" -> Environment.DIRECTORY_PICTURES
            "video" -> Environment.DIRECTORY_MOVIES
            "audio" -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val resolver = ctx.contentResolver
        var targetUri: Uri? = null
        try {
            // The entry stays pending (hidden) until the copy has finished
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(source.extension.lowercase(Locale.ROOT))
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            // If insert returns null, no row exists, so null is returned with nothing to delete.
            targetUri = resolver.insert(collection, values) ?: return null
            // Throwing here, instead of returning null, sends control into the catch, where the
            // inserted row is deleted.
            val output = resolver.openOutputStream(targetUri) ?: throw IllegalStateException()
            source.inputStream().use { input ->
                output.use { input.copyTo(it) }
            }
            val finishValues = ContentValues()
            // IS_PENDING is cleared only after both streams have been closed by use, so the file
            // is complete when other apps see it.
            finishValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(targetUri, finishValues, null, null)
            return targetUri
        } catch (e: Exception) {
            if (targetUri != null) {
                // The half-written row is removed. A failure of the delete itself is ignored, so
                // null is still returned.
                runCatching { resolver.delete(targetUri, null, null) }
            }
            return null
        }
    }
}
