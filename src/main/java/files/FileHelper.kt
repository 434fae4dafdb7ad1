/*
 * Recursive delete helpers: one throws when anything is left, the other ignores the outcome.
 */
package files

import java.io.File
import java.io.IOException

object FileHelper {
    /** Deletes a file or folder with its contents; throws when something stays. */
    @JvmStatic
    fun delete(file: File) {
        // A path that does not exist counts as deleted and throws nothing.
        if (!file.deleteRecursively()) throw IOException("cannot delete $file")
    }

    @JvmStatic
    fun deleteQuietly(file: File) {
        // The result is dropped, so part of a folder may remain.
        file.deleteRecursively()
    }
}
