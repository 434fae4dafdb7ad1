/*
 * Writes a text file after creating any missing parent folders.
 */
package storage

import java.io.File

object FileStorage {
    /** Writes [text] to [file], making its folder first. */
    @JvmStatic
    fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }
}
