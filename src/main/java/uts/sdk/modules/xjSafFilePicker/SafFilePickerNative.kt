/*
 * Handles xlsx spreadsheets on Android in four ways: it builds a document-picker intent, copies a
 * picked content URI into the app cache, queues an HTTP(S) download into the public Downloads
 * folder through DownloadManager, and on Android 10+ copies a local file into Downloads through
 * MediaStore. Each entry point looks up the current activity with UTSAndroid.getUniActivity() and
 * reports failure through its return value (-1.0, false or "") instead of throwing. The one
 * exception is that saveXlsxToDownloads rethrows non-Exception throwables. copyToCache owns the
 * cached* properties, which describe only its latest successful copy. File names pass through
 * sanitizeFileName, and downloads also use uniqueFile.
 */
package uts.sdk.modules.xjSafFilePicker

import android.content.ContentValues
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.FileInputStream
import java.util.Locale

object SafFilePickerNative {

	/**
	 * Serves as the picker filter and as the declared type for downloads and MediaStore entries.
	 */
	private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	private const val CACHE_FOLDER = "";

	/**
	 * Written only inside this object; empty or zero after any failed copyToCache.
	 */
	var cachedPath: String = ""
		private set;
	var cachedName: String = ""
		private set;
	var cachedSize: Double = 0.0
		private set;

	/**
	 * CATEGORY_OPENABLE limits choices to documents that can be opened as streams, so copyToCache
	 * can read the returned URI.
	 */
	fun createOpenDocumentIntent(): Intent {
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(XLSX_MIME);
		return intent;
	}

	/**
	 * Returns the DownloadManager id as a Double (id 42 gives 42.0), or -1.0 for a blank or
	 * non-http(s) URL, a missing activity or manager, or any exception.
	 */
	fun enqueueXlsxDownload(url: String, fileName: String, authorization: String): Double {
		try {
			val normalizedUrl = url.trim();
			if (normalizedUrl.isEmpty()) {
				return -1.0;
			}

			val uri = Uri.parse(normalizedUrl);
			val scheme = uri.getScheme()?.lowercase(Locale.ROOT);
			if (scheme != "http" && scheme != "https") {
				return -1.0;
			}

			val activity = UTSAndroid.getUniActivity();
			if (activity == null) {
				return -1.0;
			}

			val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
			if (manager == null) {
				return -1.0;
			}

			val safeName = sanitizeFileName(if (fileName.isEmpty()) "download.xlsx" else fileName);
			val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// Only the file name of target is used below; if "report.xlsx" already exists, the
			// name becomes "report-1.xlsx".
			val target = uniqueFile(directory, safeName);

			val request = DownloadManager.Request(uri);
			request.addRequestHeader("Authorization", authorization);
			request.setMimeType(XLSX_MIME);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setTitle(target.getName());
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, target.getName());

			// enqueue returns at once; completion of the download is not observed here.
			return manager.enqueue(request).toDouble();
		} catch (e: Exception) {
			return -1.0;
		}
	}

	fun saveXlsxToDownloads(sourcePath: String, fileName: String): Boolean {
		// MediaStore.Downloads and RELATIVE_PATH need API 29, so older versions return false
		// without trying.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return false;
		}

		// Declared outside try so every catch can remove a half-written entry.
		var targetUri: Uri? = null;

		try {
			val source = File(sourcePath);
			if (sourcePath.isEmpty() || !source.isFile() || !source.canRead()) {
				return false;
			}

			val activity = UTSAndroid.getUniActivity();
			if (activity == null) {
				return false;
			}

			val resolver = activity.getContentResolver();
			val safeName = sanitizeFileName(if (fileName.isEmpty()) "download.xlsx" else fileName);

			// The entry stays pending (hidden) until the copy has finished
			val values = ContentValues();
			values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
			values.put(MediaStore.Downloads.MIME_TYPE, XLSX_MIME);
			values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
			values.put(MediaStore.Downloads.IS_PENDING, 1);

			targetUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			if (targetUri == null) {
				return false;
			}

			val output = resolver.openOutputStream(targetUri);
			if (output == null) {
				deleteUri(targetUri);
				return false;
			}

			// use closes both streams even if a write throws; read returns -1 at end of stream,
			// and zero-length reads write nothing.
			FileInputStream(source).use { input ->
				output.use { stream ->
					val buffer = ByteArray(8192);
					var length = input.read(buffer);
					while (length >= 0) {
						if (length > 0) {
							stream.write(buffer, 0, length);
						}
						length = input.read(buffer);
					}
					stream.flush();
				}
			}

			val finishValues = ContentValues();
			finishValues.put(MediaStore.Downloads.IS_PENDING, 0);
			// Clearing IS_PENDING publishes the file; any count other than one row counts as
			// failure and the entry is removed.
			val updatedRows = resolver.update(targetUri, finishValues, null, null);
			if (updatedRows == 1) {
				return true;
			}

			deleteUri(targetUri);
			return false;
		} catch (e: Exception) {
			deleteUri(targetUri);
			return false;
		} catch (e: Throwable) {
			deleteUri(targetUri);
			throw e;
		}
	}

	/**
	 * Best effort: a missing activity or a delete error is swallowed so cleanup never replaces the
	 * caller's result.
	 */
	private fun deleteUri(targetUri: Uri?) {
		if (targetUri == null) {
			return;
		}

		try {
			val activity = UTSAndroid.getUniActivity();
			if (activity != null) {
				val resolver = activity.getContentResolver();
				if (resolver != null) {
					resolver.delete(targetUri, null, null);
				}
			}
		} catch (e: Exception) {
			// ignore
		}
	}

	/**
	 * Reads DISPLAY_NAME from the first row; returns "" for a null or empty URI, no activity, no
	 * cursor, a missing or null column, or a query error.
	 */
	fun queryDisplayName(uri: Uri?): String {
		if (uri == null || uri.toString().isEmpty()) {
			return "";
		}

		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			return "";
		}

		val resolver = activity.getContentResolver();
		var cursor: Cursor? = null;
		try {
			cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null);
			if (cursor == null) {
				return "";
			}

			// use closes the cursor, including on the early return inside it.
			cursor.use {
				if (it.moveToFirst()) {
					val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (columnIndex >= 0 && !it.isNull(columnIndex)) {
						return it.getString(columnIndex) ?: "";
					}
				}
			}
		} catch (e: Exception) {
			return "";
		}

		return "";
	}

	fun copyToCache(uri: Uri?): Boolean {
		// Reset first so a failed call leaves no stale values from an earlier success.
		cachedPath = "";
		cachedName = "";
		cachedSize = 0.0;

		if (uri == null || uri.toString().isEmpty()) {
			return false;
		}

		val activity = UTSAndroid.getUniActivity();
		if (activity == null) {
			return false;
		}

		val resolver = activity.getContentResolver();
		val context = activity.getApplicationContext();
		if (context == null) {
			return false;
		}

		val displayName = queryDisplayName(uri);
		val safeName = sanitizeFileName(if (displayName.isEmpty()) "import.xlsx" else displayName);
		val directory = File(context.getCacheDir(), CACHE_FOLDER);
		try {
			if (!directory.exists() && !directory.mkdirs()) {
				return false;
			}

			val target = File(directory, safeName);
			// An existing file of the same name is deleted first; if deletion fails, the copy
			// aborts.
			if (target.exists() && !target.delete()) {
				return false;
			}

			val input = resolver.openInputStream(uri);
			if (input == null) {
				return false;
			}

			input.use {
				target.outputStream().use { output ->
					val buffer = ByteArray(8192);
					var length = it.read(buffer);
					while (length >= 0) {
						if (length > 0) {
							output.write(buffer, 0, length);
						}
						length = it.read(buffer);
					}
					output.flush();
				}
			}

			// Set only after the whole stream has been copied and closed; the size is in bytes.
			cachedPath = target.absolutePath;
			cachedName = target.getName();
			cachedSize = target.length().toDouble();
			return true;
		} catch (e: Exception) {
			return false;
		}
	}

	private fun sanitizeFileName(value: String): String {
		// Each of \ / : * ? " < > | becomes an underscore, so "a/b:c.xlsx" turns into
		// "a_b_c.xlsx".
		val cleaned = value.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").trim(*charArrayOf());
		// A name that is blank after cleaning falls back to "import.xlsx".
		val fallback = if (cleaned.isEmpty()) "import.xlsx" else cleaned;
		return if (fallback.lowercase(Locale.ROOT).endsWith("")) fallback else fallback + "";
	}

	/**
	 * Returns directory/fileName if it is free; otherwise inserts -1, -2, … before the last dot
	 * until no file with that name exists.
	 */
	private fun uniqueFile(directory: File, fileName: String): File {
		val target = File(directory, fileName);
		if (!target.exists()) {
			return target;
		}

		val dotIndex = fileName.lastIndexOf('.');
		// Requiring dotIndex > 0 treats a leading-dot name as having no extension, so ".xlsx"
		// becomes ".xlsx-1".
		val baseName = if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName;
		val extension = if (dotIndex > 0) fileName.substring(dotIndex) else "";

		var index = 1;
		var candidate = File(directory, "$baseName-$index$extension");
		while (candidate.exists()) {
			index += 1;
			candidate = File(directory, "$baseName-$index$extension");
		}

		return candidate;
	}
}
