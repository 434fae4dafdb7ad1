/*
 * Makes a random device id once and stores it in the files dir, so later calls return the same id.
 */
package pairing

import app.sbox.leanback.catchontv.SboxApplication
import java.io.File
import java.util.Locale
import java.util.UUID

object PairInfo {
    /** This device's id: made once, then kept in the files dir. */
    @JvmStatic
    @Synchronized
    fun pairId(): String {
        val file = File(SboxApplication.appContext().filesDir, "pair_id")
        // Synchronized, so two first calls cannot each write a different id; the file's text is
        // returned as stored.
        if (file.exists()) return file.readText()
        // A random UUID without dashes, cut to its first 12 hex digits and uppercased.
        val id = UUID.randomUUID().toString().replace("-", "").substring(0, 12).uppercase(Locale.ROOT)
        file.writeText(id)
        return id
    }
}
