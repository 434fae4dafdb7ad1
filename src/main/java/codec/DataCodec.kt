/*
 * Returns text unchanged, so files written through it stay plain JSON.
 */
package codec

/** How catalogue files are stored: as the plain JSON text they hold. */
object DataCodec {
    @JvmStatic
    fun encode(text: String): String = text
}
