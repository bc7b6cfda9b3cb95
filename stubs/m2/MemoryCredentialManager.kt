// Stand-in for the system credential manager and its credential providers, a sign-in service that is not rebuilt
// here: it keeps in memory what create saves, and answers get and prepare from it.
package m2

import android.content.Context
import java.util.UUID
import k0.GetResponse
import k0.PendingHandle
import k0.d0_2
import k0.e0_2
import k0.e_2
import k0.f_2
import k0.h_2
import k0.u_2
import k0.w_2
import k0.x_2
import k0.y
import org.json.JSONObject

class MemoryCredentialManager : g_2 {
    private class Passkey(val id: String, val rpId: String)

    // Saved credentials in the order they were created: a y for a password, a Passkey for a passkey.
    private val saved = mutableListOf<Any>()

    // What d() answered last, answered first until the sign-in ends.
    private var current: Any? = null

    override suspend fun b(request: k0.a_2) {
        current = null
    }

    override suspend fun c(context: Context, request: k0.b_2): k0.c_2 = when (request) {
        is e_2 -> {
            saved.add(y(request.id, request.password))
            f_2()
        }
        is k0.g_2 -> {
            val rpId = JSONObject(request.requestJson).getJSONObject("rp").getString("id")
            val passkey = Passkey(UUID.randomUUID().toString(), rpId)
            saved.add(passkey)
            h_2(JSONObject().put("id", passkey.id).put("type", "public-key").toString())
        }
    }

    override suspend fun d(context: Context, request: u_2): GetResponse {
        for (credential in listOfNotNull(current) + saved.filter { it !== current }) {
            for (option in request.credentialOptions) {
                val answer = answer(option, credential) ?: continue
                current = credential
                return GetResponse(answer)
            }
        }
        throw l0.j_2("No saved credential matches the request")
    }

    override suspend fun g(request: u_2) = d0_2(
        PendingHandle(request),
        { type -> request.credentialOptions.any { it.type == type && saved.any { c -> answer(it, c) != null } } },
        { false },
        null,
    )

    override suspend fun e(context: Context, handle: PendingHandle) = d(context, handle.request)

    private fun answer(option: w_2, credential: Any): a.a_2? {
        if (credential is y && option.type == TYPE_PASSWORD) {
            val allowed = option.requestData.getStringArrayList(ALLOWED_USER_IDS)
            return credential.takeIf { allowed.isNullOrEmpty() || credential.q in allowed }
        }
        if (credential is Passkey && option is x_2) {
            val request = JSONObject(option.requestJson)
            if (request.optString("rpId") != credential.rpId) return null
            return e0_2(
                JSONObject().put("id", credential.id).put("type", "public-key")
                    .put("challenge", request.optString("challenge")).toString(),
            )
        }
        return null
    }

    private companion object {
        const val TYPE_PASSWORD = "android.credentials.TYPE_PASSWORD_CREDENTIAL"
        const val ALLOWED_USER_IDS = "androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS"
    }
}
