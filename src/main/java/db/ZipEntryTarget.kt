/*
 * Holds a zip entry with its output file.
 */
package db

import java.io.File
import java.util.zip.ZipEntry

data class ZipEntryTarget(val entry: ZipEntry,
                          val output: File) {
    /**
     * Prints as ZipIO, not ZipEntryTarget.
     */
    override fun toString(): String = "ZipIO(entry=$entry, output=$output)"
}
