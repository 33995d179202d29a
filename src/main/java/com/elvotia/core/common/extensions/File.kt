/*
 * Extension helpers for copying streams and files, deleting directory trees, moving files and
 * loading a whole file as a JSONObject. moveTo builds on copyTo, and deleteRecursive calls itself
 * for each child.
 */
package com.elvotia.core.common.extensions

import timber.log.Timber
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONException
import org.json.JSONObject

/** Writes this stream into [file], closing both afterwards. */
@Throws(IOException::class)
fun InputStream.copyIntoFile(file: File) {
    use { inputStream ->
        FileOutputStream(file).use {
            inputStream.copyTo(it)
        }
    }
}

fun File.copyTo(
        to: File
) = to.sink().buffer().use { to ->
    source().use { from ->
        to.writeAll(from)
        from.close()
    }
    to.close()
}

fun File.deleteRecursive() {
    if (isDirectory) {
        // Children are deleted first because a directory must be empty before delete can remove
        // it; listFiles yields null on an I/O error, so orEmpty skips the loop.
        for (file in listFiles().orEmpty()) {
            file.deleteRecursive()
        }
    }
    // Failures are only logged and the Boolean from delete is ignored, so callers get no signal
    // that a path survived.
    try {
        delete()
    } catch (e: SecurityException) {
        Timber.w(e)
    } catch (e: IOException) {
        Timber.w(e)
    }
}

fun File.moveTo(
        to: File
): Boolean {
    if (exists() && isFile) {
        copyTo(to)
        // A source that is not writable is left in place, and true is still returned after the
        // copy.
        if (canWrite()) {
            return delete()
        } else {
            return true
        }
    } else {
        return false
    }
}

@Throws(IOException::class, JSONException::class)
fun readJsonFile(file: File): JSONObject {
    val stream = FileInputStream(file)
    val reader = BufferedReader(InputStreamReader(stream))
    val sb = StringBuilder()
    reader.use {
        var line: String? = reader.readLine()
        while (line != null) {
            // Lines are joined without separators, which JSON parsing tolerates because line
            // breaks are only whitespace there.
            sb.append(line)
            line = reader.readLine()
        }
        reader.close()
    }
    return JSONObject(sb.toString())
}
