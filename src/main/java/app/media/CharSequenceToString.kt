/*
 * Function object, visible across the module, that returns toString of any CharSequence.
 */
package app.media

internal object CharSequenceToString : (CharSequence) -> String {
    override fun invoke(value: CharSequence): String = value.toString()
}
