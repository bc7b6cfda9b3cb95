// Stand-in for the outside preconditions helper (package p2).
package p2

object r_2 {
    /** Throws IllegalArgumentException with the formatted message when condition is false. */
    @JvmStatic
    fun c(condition: Boolean, template: String, vararg args: Any?) {
        if (!condition) throw IllegalArgumentException(String.format(template, *args))
    }
}
