// Stand-in for the outside credential library's requests, responses and credentials (package k0), which no
// registry serves under these names: only the members that the plug-in and the stand-in manager use.
package k0

import android.content.ComponentName
import android.os.Bundle

/** Request to clear the current sign-in state. */
class a_2

/** A request to create a credential. */
sealed class b_2

/** Creates a password credential. */
class e_2(
    val id: String,
    val password: String,
    val origin: String?,
    val preferImmediatelyAvailableCredentials: Boolean,
    val isAutoSelectAllowed: Boolean,
) : b_2()

/** Creates a passkey from a WebAuthn creation request. */
class g_2(
    val requestJson: String,
    val clientDataHash: ByteArray?,
    val preferImmediatelyAvailableCredentials: Boolean,
    val origin: String?,
) : b_2()

/** The answer to a create request: f_2 for a password, h_2 for a passkey with its registration JSON in a. */
abstract class c_2

class f_2 : c_2()

class h_2(val a: String) : c_2()

/** One option of a get request. */
open class w_2(
    val type: String,
    val requestData: Bundle,
    val candidateQueryData: Bundle,
    val isAutoSelectAllowed: Boolean,
    val allowedProviders: Set<ComponentName>,
    val priorityHint: Int,
)

/** A passkey option, from a WebAuthn request. */
class x_2(val requestJson: String, val clientDataHash: ByteArray?) :
    w_2("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", Bundle(), Bundle(), false, emptySet(), 0)

/** A get request. */
class u_2(val credentialOptions: List<w_2>, val origin: String?, val preferImmediatelyAvailableCredentials: Boolean)

/** A password credential: q is the id, r the password. */
class y(val q: String, val r: String) : a.a_2()

/** A passkey credential: q is the authentication response JSON. */
class e0_2(val q: String) : a.a_2()

/** The answer to a get request: a is the credential. */
class GetResponse(val a: a.a_2)

/** Handle to a prepared get request, resolved later by the credential manager. */
class PendingHandle(val request: u_2)

/** A prepared get request: a is its pending handle, a(type), b and c query what it can answer. */
class d0_2(
    val a: PendingHandle?,
    private val hasType: (String) -> Boolean,
    val b: () -> Boolean,
    val c: (() -> Boolean)?,
) {
    fun a(type: String): Boolean = hasType(type)
}
