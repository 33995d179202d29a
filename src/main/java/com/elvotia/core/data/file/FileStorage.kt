/*
 * Stores one file per item in an app-specific external folder named by the constructor, and a
 * subclass maps each item to a file name. Each operation first checks IOUtils.isSDCardWritable.
 * When that check fails, the operation does nothing or returns null. The folder is resolved lazily
 * on first use and shared by every method.
 */
package com.elvotia.core.data.file

import android.content.Context
import com.elvotia.core.common.extensions.copyIntoFile
import com.elvotia.core.common.helpers.IOUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import timber.log.Timber

/**
 * Abstraction layer between file system and copy action
 */
abstract class FileStorage<D>(private val context: Context, folderName: String) {

    /**
     * Resolved once, on first access; getExternalFilesDir can return null when storage is
     * unavailable, which throws here.
     */
    private val folder = lazy {
        context.getExternalFilesDir(folderName) ?: throw IllegalStateException("Should not happen")
    }

    fun clear() {
        if (IOUtils.isSDCardWritable()) {
            getFolder().deleteRecursively()
        }
    }

    fun deleteFile(item: D) {
        if (IOUtils.isSDCardWritable()) {
            val file = File(getFolder(), getFilename(item))
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun getFilepathIfExists(item: D): String? {
        if (!IOUtils.isSDCardWritable()) {
            return null
        }
        val file = File(getFolder(), getFilename(item))
        return if (file.exists()) {
            file.absolutePath
        } else {
            null
        }
    }

    /**
     * Returns the written file's absolute path, or null if storage is not writable or the copy
     * fails; the stream is closed after the copy attempt, whether it succeeds or not.
     */
    @Throws(IOException::class)
    fun saveFile(item: D, input: InputStream): String? {
        val fileName = getFilename(item)

        if (!IOUtils.isSDCardWritable()) {
            return null
        }

        if (!getFolder().exists()) {
            IOUtils.createDirectory(getFolder())
        }

        val file = File(getFolder(), fileName)

        try {
            input.copyIntoFile(file)
        } catch (e: IOException) {
            Timber.e(e)
            return null
        } finally {
            input.close()
        }

        return file.absolutePath
    }

    /**
     * Filename used with file
     */
    protected abstract fun getFilename(item: D): String

    private fun getFolder() = folder.value
}
