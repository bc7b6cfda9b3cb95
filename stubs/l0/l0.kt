// Stand-in for the outside credential library's failures (package l0): only the members the plug-in uses.
package l0

import android.credentials.CreateCredentialException
import android.credentials.GetCredentialException

/** Clearing the sign-in state failed; k is the failure's type. */
class a_2(@JvmField val k: String, message: String?) : Exception(message)

/** Creating a credential failed; a() is the failure's type. */
open class d_2(private val type: String, message: String?) : Exception(message) {
    fun a(): String = type
}

/** The user canceled a create request. */
class b_2(message: String? = null) : d_2(CreateCredentialException.TYPE_USER_CANCELED, message)

/** Getting a credential failed; a() is the failure's type. */
open class h_2(private val type: String, message: String?) : Exception(message) {
    fun a(): String = type
}

/** The user canceled a get request. */
class f_2(message: String? = null) : h_2(GetCredentialException.TYPE_USER_CANCELED, message)

/** No credential matches a get request. */
class j_2(message: String? = null) : h_2(GetCredentialException.TYPE_NO_CREDENTIAL, message)
