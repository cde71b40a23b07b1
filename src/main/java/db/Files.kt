/*
 * Zip extraction and copy helpers. unzip walks the archive's entries lazily: it resolves each
 * against the destination, rejects any that escape it, creates parent folders, then copies each
 * file entry and reports its size. The copy helpers close both streams when done.
 */
package db

import java.io.File
import java.util.zip.ZipFile

/**
 * A null dest extracts into a sibling folder named after the archive, e.g. /data/a.zip goes to
 * /data/a.
 */
suspend fun java.io.File.unzip(dest: File?,
                               onEntry: (Long) -> Unit) {
    val dst = dest ?: File("${parentFile.absolutePath}${File.separator}$nameWithoutExtension")
    if (!dst.exists())
        dst.mkdirs()
    // use closes the archive even when an entry throws.
    val zipFile = ZipFile(this)
    zipFile.use { zipIt ->
        zipIt.entries()
                .asSequence()
                .map { ZipEntryTarget(it, File(dst.absolutePath + File.separator + it.name).requireInside(dst)) }
                .map {
                    // Creates each entry's parent folder before any file is written into it.
                    val dirPath = it.output.parentFile
                    if (dirPath != null && !dirPath.exists())
                        dirPath.mkdirs()
                    it
                }
                .filter { !it.entry.isDirectory }
                .forEach { (zipEntry, outputFile) ->
                    zipIt.getInputStream(zipEntry).use { input ->
                        outputFile.outputStream().use { it ->
                            input.copyTo(it)
                        }
                        // Reports the entry's declared size, which ZipEntry gives as -1 when
                        // unknown.
                        onEntry(zipEntry.size)
                    }
                }
    }
}

/**
 * Canonical paths resolve ".." and symlinks, so an entry such as ../x ends with IOException before
 * any write.
 */
private fun File.requireInside(base: File): File {
    val basePath = base.canonicalPath
    // The trailing separator keeps /out from treating /out2 as inside.
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    // For example, with base /out, /out/a/b passes, while /out/../etc/x resolves to /etc/x and
    // fails.
    val path = canonicalPath
    if (path != basePath && !path.startsWith(prefix))
        throw java.io.IOException("Zip entry is outside of the target directory: $path")
    return this
}

/**
 * Closes this stream as well once the file is copied.
 */
fun java.io.OutputStream.copyFileToStream(file: File) {
    // Both streams are closed even when the copy throws.
    use { os ->
        file.inputStream().use { input ->
            input.copyTo(os)
        }
    }
}

/**
 * Closes this input stream as well as the file.
 */
fun java.io.InputStream.copyStreamToFile(file: File) {
    use { input ->
        file.outputStream().use {
            input.copyTo(it)
        }
    }
}
