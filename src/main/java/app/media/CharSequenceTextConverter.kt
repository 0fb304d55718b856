/*
 * Converts a CharSequence to a String via toString, callable only from this file.
 */
package app.media

private object CharSequenceTextConverter : (CharSequence) -> String {
    override fun invoke(value: CharSequence): String = value.toString()
}
