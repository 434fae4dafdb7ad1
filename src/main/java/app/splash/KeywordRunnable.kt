/*
 * A Runnable that selects one result row of KeywordSearchFragment with a smooth scroll.
 */
package app.splash

/** Moves the search screen's selection to the result row at [rowIndex]. */
class KeywordRunnable(private val fragment: KeywordSearchFragment, private val rowIndex: Int) : Runnable {
    override fun run() {
        try {
            // Any failure, such as a null rows fragment, is swallowed and leaves the selection as
            // it was.
            fragment.rowsSupportFragment!!.setSelectedPosition(rowIndex, true)
        } catch (ignored: Exception) {
        }
    }
}
