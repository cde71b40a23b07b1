/*
 * Adds up the lengths of the entries directly inside a folder without recursing, and folderSize
 * passes straight through to the private helper.
 */
package app.chat

import java.io.File

object FolderSizeCalculator {
    private fun sumFileLengths(path: String): Long {
        var result = 0L
        val file = File(path)
        // A missing path or a plain file gives 0.
        if (file.isDirectory) {
            for (child in file.listFiles()) {
                result += child.length()
            }
        }
        return result
    }

    fun folderSize(srcFolder: String): Long {
        return sumFileLengths(srcFolder)
    }
}
