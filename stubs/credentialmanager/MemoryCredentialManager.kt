// Stand-in for the system credential manager and its credential providers, a sign-in service that is not rebuilt
// here: it keeps in memory what create saves, and answers get and prepare from it.
package credentialmanager

import android.app.PendingIntent
import android.content.Context
import android.credentials.PrepareGetCredentialResponse.PendingGetCredentialHandle as SystemHandle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.PrepareGetCredentialResponse.PendingGetCredentialHandle
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

class MemoryCredentialManager : CredentialManager {
    private class Passkey(val id: String, val rpId: String)

    // Saved credentials in the order they were created: a PasswordCredential for a password, a Passkey for a passkey.
    private val saved = mutableListOf<Any>()

    // What get answered last, answered first until the sign-in ends.
    private var current: Any? = null

    // The request behind each handle that prepare gave out.
    private val prepared = mutableMapOf<PendingGetCredentialHandle, GetCredentialRequest>()

    /**
     * This stub only forgets the last answered credential and ignores the cancellation signal. The
     * library's manager stops a canceled request.
     */
    override fun clearCredentialStateAsync(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute {
        current = null
        callback.onResult(null)
    }

    /**
     * This stub saves at once, with no user prompt, and never reports an error. The library runs
     * the system's create flow, which can end in a cancellation error.
     */
    override fun createCredentialAsync(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onResult(create(request)) }

    override fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        try {
            callback.onResult(get(request))
        } catch (e: NoCredentialException) {
            callback.onError(e)
        }
    }

    override fun getCredentialAsync(
        context: Context,
        pendingGetCredentialHandle: PendingGetCredentialHandle,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = getCredentialAsync(context, prepared.getValue(pendingGetCredentialHandle), cancellationSignal, executor, callback)

    override fun prepareGetCredentialAsync(
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<PrepareGetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        val handle = PendingGetCredentialHandle(newInstance(SystemHandle::class.java, null, null))
        prepared[handle] = request
        val hasType = { type: String ->
            request.credentialOptions.any { it.type == type && saved.any { c -> answer(it, c) != null } }
        }
        callback.onResult(newInstance(PrepareGetCredentialResponse::class.java, handle, null, { false }, hasType, false))
    }

    /**
     * This stub always throws. The library returns a pending intent that opens the credential
     * settings screen.
     */
    override fun createSettingsPendingIntent(): PendingIntent = throw UnsupportedOperationException("No settings here")

    private fun create(request: CreateCredentialRequest): CreateCredentialResponse {
        if (request is CreatePasswordRequest) {
            saved.add(PasswordCredential(request.id, request.password))
            return CreatePasswordResponse()
        }
        val requestJson = (request as CreatePublicKeyCredentialRequest).requestJson
        val rpId = JSONObject(requestJson).getJSONObject("rp").getString("id")
        val passkey = Passkey(UUID.randomUUID().toString(), rpId)
        saved.add(passkey)
        return CreatePublicKeyCredentialResponse(JSONObject().put("id", passkey.id).put("type", "public-key").toString())
    }

    private fun get(request: GetCredentialRequest): GetCredentialResponse {
        for (credential in listOfNotNull(current) + saved.filter { it !== current }) {
            for (option in request.credentialOptions) {
                val answer = answer(option, credential) ?: continue
                current = credential
                return GetCredentialResponse(answer)
            }
        }
        throw NoCredentialException("No saved credential matches the request")
    }

    private fun answer(option: CredentialOption, credential: Any): Credential? {
        if (credential is PasswordCredential && option.type == PasswordCredential.TYPE_PASSWORD_CREDENTIAL) {
            val allowed = option.requestData.getStringArrayList(ALLOWED_USER_IDS)
            return credential.takeIf { allowed.isNullOrEmpty() || credential.id in allowed }
        }
        if (credential is Passkey && option is GetPublicKeyCredentialOption) {
            val request = JSONObject(option.requestJson)
            if (request.optString("rpId") != credential.rpId) return null
            return PublicKeyCredential(
                JSONObject().put("id", credential.id).put("type", "public-key")
                    .put("challenge", request.optString("challenge")).toString(),
            )
        }
        return null
    }

    private companion object {
        const val ALLOWED_USER_IDS = "androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS"

        // The library makes prepared responses and their handles only from the system's own, through constructors
        // that it keeps to itself; this stand-in calls them by reflection.
        fun <T> newInstance(type: Class<T>, vararg args: Any?): T =
            type.declaredConstructors.single { it.parameterCount == args.size }.run {
                isAccessible = true
                type.cast(newInstance(*args))
            }
    }
}
