// Stand-in for the outside credential library's credential base class (package a).
package a

/** A credential, as a get request answers it. */
abstract class a_2
