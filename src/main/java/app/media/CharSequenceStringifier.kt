/*
 * Converts a CharSequence to a String via toString, usable only within this file.
 */
package app.media

private object CharSequenceStringifier : (CharSequence) -> String {
    override fun invoke(value: CharSequence): String = value.toString()
}
