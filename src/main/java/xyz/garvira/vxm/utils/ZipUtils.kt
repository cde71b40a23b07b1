/*
 * Writes files into a zip archive at zipPath and reports each file's byte length through a
 * LiveData. compressToZip opens the archive and adds every child of each given folder under a
 * prefix built from the folder's name, then adds the loose files. For each file, addFileToZip
 * copies it in 1 KB chunks and posts its length on the main thread.
 */
package xyz.garvira.vxm.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.garvira.vxm.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtils {
    private val folderName = MyApp.context().getString(R.string.app_folder_name)
    private val sizeData: MutableLiveData<Long> = MutableLiveData()
    fun getSizeData(): LiveData<Long> = sizeData

    private suspend fun addFileToZip(path: String, filePath: String, zipOut: ZipOutputStream?) {
        val srcFile = File(filePath)
        // Directories are skipped, so only a folder's direct files are archived.
        if (srcFile.isDirectory) {
            return
        }
        val data = ByteArray(1024)
        FileInputStream(filePath).use { fileInputStream ->
            zipOut?.putNextEntry(ZipEntry(path + "/" + srcFile.name))
            var count: Int
            while (fileInputStream.read(data).also { count = it } > 0) {
                zipOut?.write(data, 0, count)
            }
        }
        // LiveData.value must be set on the main thread; the posted value is this file's length,
        // not a running total.
        withContext(Dispatchers.Main) { sizeData.value = srcFile.length() }
    }

    suspend fun compressToZip(folders: Array<String>, files: Array<String>, zipPath: String) {
        val fileOutputStream = FileOutputStream(zipPath)
        // Closing (by use, also when a file fails) writes the zip central directory; without it
        // the archive cannot be read.
        ZipOutputStream(fileOutputStream).use { zipOutputStream ->
            for (srcFolder in folders) {
                val folder = File(srcFolder)
                folder.list().forEach { file ->
                    // Entries of folders directly under the app folder keep only the folder's own name
                    val name: String = if (folder.parentFile.name == folderName) {
                        folder.name
                    } else {
                        folder.parentFile.name + "/" + folder.name
                    }
                    addFileToZip(name, "$srcFolder/$file", zipOutputStream)
                }
            }
            for (filePath in files) {
                // An empty prefix still gets the slash, so a.txt is stored as /a.txt.
                addFileToZip("", File(filePath).toString(), zipOutputStream)
            }
            zipOutputStream.flush()
        }
    }
}
