/*
 * Routes credential create, get, prepare and clear calls from message objects to an androidx
 * CredentialManager, and turns its responses and exceptions into result objects or CredentialError
 * codes. It also reads and sets a view's content sensitivity, builds a bracketed log prefix with a
 * minimum loggable level, and runs a HandlerThread named "Sqflite" that tasks are posted to. The
 * three untyped fields are reused by every role, so what each holds depends on which constructor
 * and methods ran; for example, start() must fill primary and secondary before a() can post. In
 * the credential role, number counts prepare and clear calls so that a stale prepare is rejected,
 * and secondary holds the single prepared response that getPreparedCredential consumes.
 */
package app.credentials

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.View

import java.util.ArrayList

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCustomCredentialOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.PublicKeyCredential

import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.gms.common.internal.Preconditions

import messages.CreateCredentialMessage
import messages.CreateCredentialResult
import messages.CredentialError
import messages.CredentialErrorDetails
import messages.CredentialType
import messages.GetCredentialMessage
import messages.GetCredentialResult
import messages.PrepareGetCredentialResult

import t3.h_2

/**
 * Bridges credential requests to the credential manager, controls the content sensitivity
 * of the Flutter view, builds log prefixes and runs a single "Sqflite" worker thread.
 * The three fields are shared between these roles.
 */
class CredentialManagerPlugin : h_2 {
    // Log prefix, worker handler or the prepared credential response.
    @JvmField
    var secondary: Any? = null

    // Log tag, worker thread, credential manager or the activity holding the Flutter view.
    @JvmField
    var primary: Any? = null

    // Minimum log level, thread priority, Flutter view id or the prepare request generation.
    @JvmField
    var number = 0

    /**
     * Logging setup: stores the prefix in secondary, the tag in primary and the lowest loggable
     * level in number. For example, tag "Db" with prefixes ("a", "b") gives the prefix "[a,b] ".
     */
    constructor(tag: String, vararg prefixes: String) {
        val prefix: String
        // With no prefixes, the prefix is the empty string, so there are no brackets at all.
        if (prefixes.isEmpty()) {
            prefix = ""
        } else {
            val builder = StringBuilder()
            builder.append('[')
            for (item in prefixes) {
                // A comma is added only once something follows the '[', so empty items add
                // nothing. For example, ("", "b") gives "[b] ".
                if (builder.length > 1) {
                    builder.append(",")
                }
                builder.append(item)
            }
            prefix = builder.append("] ").toString()
        }
        secondary = prefix
        primary = tag
        // Runs after both fields are assigned, so a tag over 23 characters throws
        // IllegalArgumentException from Preconditions on an object whose fields are already set.
        Preconditions.checkArgument(tag.length <= 23, "tag \"%s\" is longer than the %d character maximum", tag, 23)
        // Lowest level that is loggable for this tag.
        var level = Log.VERBOSE
        // Scans from VERBOSE (2) up to ASSERT (7). If no level is loggable, the loop stops at 8,
        // one past ASSERT.
        while (level <= Log.ASSERT && !Log.isLoggable(tag, level)) {
            level++
        }
        number = level
    }

    /**
     * Leaves both fields null and number at 0, so a later start() runs the thread at priority 0.
     */
    constructor()

    /**
     * Posts the task's runnable to the worker looper. This needs start() to have stored a Handler
     * in secondary; otherwise the cast fails.
     */
    override fun a(task: t3.f_2) {
        (secondary as Handler).post(task.b)
    }

    /**
     * Does nothing when no thread is running, so repeated calls are harmless. After this call, a()
     * cannot post until start() runs again.
     */
    override fun b() {
        val thread = primary as HandlerThread?
        if (thread != null) {
            // quit() ends the looper without running messages still in its queue.
            thread.quit()
            primary = null
            secondary = null
        }
    }

    /**
     * Replaces primary and secondary with a new thread and its Handler. number is read as the
     * thread priority.
     */
    override fun start() {
        val thread = HandlerThread("Sqflite", number)
        primary = thread
        // The thread must be started before its looper is read. HandlerThread.getLooper returns
        // null for a thread that is not alive.
        thread.start()
        secondary = Handler(thread.looper)
    }

    /**
     * Suspends until the credential manager clears its state. Failures are rethrown with the
     * exception's type as details.
     */
    suspend fun clearCredentialState() {
        // Advancing the generation makes any prepareGetCredential still in flight see a mismatch
        // and fail as canceled, instead of storing its result.
        number += 1
        secondary = null
        try {
            (primary as CredentialManager).clearCredentialState(ClearCredentialStateRequest())
        } catch (e: ClearCredentialException) {
            // Only ClearCredentialException is mapped; other exceptions pass through unchanged.
            throw CredentialError(
                "CLEAR_CREDENTIAL_STATE_FAILED",
                e.message,
                e.type,
            )
        }
    }

    /**
     * The activity is checked before the manager is touched, so a missing activity always gives
     * NO_ACTIVITY, even for an invalid request.
     */
    suspend fun createCredential(activity: Activity?, request: CreateCredentialMessage): CreateCredentialResult {
        if (activity == null) {
            throw CredentialError(
                "NO_ACTIVITY",
                "Credential Manager requires a foreground activity.",
                null,
            )
        }
        try {
            val result = (primary as CredentialManager).createCredential(activity, request.toCreateRequest())
            return result.toCreateResponse()
        } catch (e: CreateCredentialCancellationException) {
            // The cancellation catch must stay above the general CreateCredentialException catch,
            // because it is a subtype and would otherwise be reported as CREATE_CREDENTIAL_FAILED.
            throw createError(
                "CREATE_CREDENTIAL_CANCELED", "User canceled create credential request.")
        } catch (e: CreateCredentialException) {
            throw CredentialError(
                "CREATE_CREDENTIAL_FAILED",
                e.message,
                e.type,
            )
        }
    }

    /**
     * Converts the message to a request, which can itself throw INVALID_REQUEST, and maps the
     * returned credential through toGetResponse.
     */
    suspend fun getCredential(activity: Activity?, request: GetCredentialMessage): GetCredentialResult {
        if (activity == null) {
            throw CredentialError(
                "NO_ACTIVITY",
                "Credential Manager requires a foreground activity.",
                null,
            )
        }
        try {
            val result = (primary as CredentialManager).getCredential(activity, request.toGetRequest())
            return result.credential.toGetResponse()
        } catch (e: GetCredentialCancellationException) {
            throw createError(
                "GET_CREDENTIAL_CANCELED", "User canceled get credential request.")
        } catch (e: NoCredentialException) {
            // NoCredentialException is caught before its supertype so it gets its own code. A null
            // message falls back to a fixed text.
            throw CredentialError(
                "NO_CREDENTIAL",
                e.message ?: "No credential found",
                null,
            )
        } catch (e: GetCredentialException) {
            throw CredentialError(
                "GET_CREDENTIAL_FAILED",
                e.message,
                e.type,
            )
        }
    }

    /**
     * The API check runs before the generation bump, so a call on an older device leaves any
     * stored prepared response and the counter untouched.
     */
    suspend fun prepareGetCredential(request: GetCredentialMessage): PrepareGetCredentialResult {
        requireApi34("prepareGetCredential")
        // Generation example: with number at 4, this call holds 5. If a clear or another prepare
        // raises number to 6 while this one waits, the check below fails.
        val generation = ++number
        // Dropping the older prepared response at once means getPreparedCredential cannot use it
        // while this request is pending.
        secondary = null
        try {
            val prepared = (primary as CredentialManager).prepareGetCredential(request.toGetRequest())
            // A newer prepare or clear call started while this one was running.
            if (generation != number) {
                throw createError(
                    "PREPARE_GET_CREDENTIAL_CANCELED",
                    "Prepare request was replaced or cleared before it finished.",
                )
            }
            secondary = prepared
            // Each probe has its own try, so a SecurityException affects only its own field (null
            // means unknown), not the whole result.
            val hasPasswords = try {
                prepared.hasCredentialResults(CREDENTIAL_TYPE_PASSWORD)
            } catch (e: SecurityException) {
                null
            }
            val hasPasskeys = try {
                prepared.hasCredentialResults(CREDENTIAL_TYPE_PASSKEY)
            } catch (e: SecurityException) {
                null
            }
            val hasGoogleIdCredentials = try {
                // No remote results counts as false, while a SecurityException still gives null.
                prepared.hasRemoteResults()
            } catch (e: SecurityException) {
                null
            }
            val hasAuthenticationResults = try {
                prepared.hasAuthenticationResults()
            } catch (e: SecurityException) {
                null
            }
            return PrepareGetCredentialResult(
                hasPasswords = hasPasswords,
                hasPasskeys = hasPasskeys,
                hasGoogleIdCredentials = hasGoogleIdCredentials,
                hasAuthenticationResults = hasAuthenticationResults,
            )
        } catch (e: GetCredentialException) {
            // Only GetCredentialException is mapped here. A failed prepare leaves secondary null,
            // so a following getPreparedCredential gives NO_PREPARED_CREDENTIAL.
            throw CredentialError(
                "PREPARE_GET_CREDENTIAL_FAILED",
                e.message,
                e.type,
            )
        }
    }

    /**
     * Completes a flow started by prepareGetCredential, using its pending handle instead of
     * building a new request.
     */
    suspend fun getPreparedCredential(activity: Activity?): GetCredentialResult {
        if (activity == null) {
            throw CredentialError(
                "NO_ACTIVITY",
                "Credential Manager requires a foreground activity.",
                null,
            )
        }
        // The activity check runs first, so a missing activity gives NO_ACTIVITY even below API
        // 34.
        requireApi34("getPreparedCredential")
        val prepared = secondary as PrepareGetCredentialResponse?
            ?: throw CredentialError(
                "NO_PREPARED_CREDENTIAL",
                "Call prepareGetCredential before getPreparedCredential.",
                null,
            )
        // The prepared response is consumed once. The finally clears it even if reading the handle
        // throws, so a second call needs a new prepare.
        val pendingHandle = try {
            prepared.pendingGetCredentialHandle
        } finally {
            secondary = null
        }
        // A prepared response with no pending handle yields NO_CREDENTIAL, and the stored response
        // has already been cleared.
        if (pendingHandle == null) {
            throw CredentialError(
                "NO_CREDENTIAL",
                "No prepared credentials available.",
                null,
            )
        }
        try {
            // Error mapping matches getCredential, including the order of the catches.
            val result = (primary as CredentialManager).getCredential(activity, pendingHandle)
            return result.credential.toGetResponse()
        } catch (e: GetCredentialCancellationException) {
            throw createError(
                "GET_CREDENTIAL_CANCELED", "User canceled get credential request.")
        } catch (e: NoCredentialException) {
            throw CredentialError(
                "NO_CREDENTIAL",
                e.message ?: "No credential found",
                null,
            )
        } catch (e: GetCredentialException) {
            throw CredentialError(
                "GET_CREDENTIAL_FAILED",
                e.message,
                e.type,
            )
        }
    }

    /**
     * number is used as the view id, and primary is cast to c1.z to look the view up.
     */
    fun getContentSensitivity(): Int {
        val viewId = number
        // VANILLA_ICE_CREAM is API 35. On that level or higher, a missing view throws instead of
        // returning a default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val flutterView =
                (primary as c1.z).findViewById<View>(viewId)
                    ?: throw IllegalArgumentException(
                        "FlutterView with ID ${viewId}not found",
                    )
            return flutterView.contentSensitivity
        }
        // Content sensitivity is unavailable here, so report the view as not sensitive.
        return View.CONTENT_SENSITIVITY_NOT_SENSITIVE
    }

    /**
     * Unlike the getter, this fails loudly below API 35 instead of falling back.
     */
    fun setContentSensitivity(contentSensitivity: Int) {
        val viewId = number
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val flutterView =
                (primary as c1.z).findViewById<View>(viewId)
                    ?: throw IllegalArgumentException(
                        "FlutterView with ID ${viewId}not found",
                    )
            // Writing and invalidating only on a change avoids a redraw when the value is already
            // set.
            if (flutterView.contentSensitivity != contentSensitivity) {
                flutterView.contentSensitivity = contentSensitivity
                flutterView.invalidate()
            }
        } else {
            throw IllegalStateException("isSupported() should be called before attempting to set content " +
                    "sensitivity as it is not supported on this device.")
        }
    }

    companion object {
        /**
         * These type strings are used both to probe prepared results and as the type of the custom
         * password option in toGetRequest.
         */
        private const val CREDENTIAL_TYPE_PASSWORD = "android.credentials.TYPE_PASSWORD_CREDENTIAL"
        private const val CREDENTIAL_TYPE_PASSKEY =
            "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

        /**
         * UPSIDE_DOWN_CAKE is API 34. Throws CredentialError with code UNSUPPORTED, naming the
         * operation in the message.
         */
        @JvmStatic
        fun requireApi34(operation: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                throw CredentialError(
                    "UNSUPPORTED",
                    "$operation requires Android 14 (API 34) or higher.",
                    null,
                )
            }
        }

        /**
         * Used for cancellations. These carry a CredentialErrorDetails built from null, whereas
         * failure errors pass the exception's type or null.
         */
        @JvmStatic
        fun createError(code: String, message: String): CredentialError {
            return CredentialError(code, message, CredentialErrorDetails(null))
        }

        // Request and response mapping

        @JvmStatic
        fun CreateCredentialMessage.toCreateRequest(): CreateCredentialRequest {
            // The when covers every CredentialType, and UNKNOWN is rejected. Optional flags
            // default to false when null.
            return when (type) {
                CredentialType.PASSWORD -> {
                    // Both id and password are required. The first one missing throws
                    // INVALID_REQUEST before the request is built.
                    CreatePasswordRequest(
                        id
                            ?: throw CredentialError(
                                "INVALID_REQUEST",
                                "id is required to create a password credential",
                                null,
                            ),
                        password
                            ?: throw CredentialError(
                                "INVALID_REQUEST",
                                "password is required to create a password credential",
                                null,
                            ),
                        origin,
                        preferImmediatelyAvailableCredentials ?: false,
                        isAutoSelectAllowed ?: false,
                    )
                }
                CredentialType.PUBLIC_KEY -> {
                    CreatePublicKeyCredentialRequest(
                        requestJson
                            ?: throw CredentialError(
                                "INVALID_REQUEST",
                                "requestJson is required to create a passkey",
                                null,
                            ),
                        clientDataHash,
                        preferImmediatelyAvailableCredentials ?: false,
                        origin,
                    )
                }
                // The type is rejected here, before any call reaches the credential manager.
                CredentialType.UNKNOWN -> throw CredentialError(
                    "INVALID_REQUEST",
                    "Unsupported credential type",
                    null,
                )
            }
        }

        @JvmStatic
        fun CreateCredentialResponse.toCreateResponse(): CreateCredentialResult {
            // Only the passkey branch returns JSON. A password response carries just its type, and
            // any other response subtype maps to UNKNOWN instead of throwing.
            return when (this) {
                is CreatePublicKeyCredentialResponse -> CreateCredentialResult(
                    type = CredentialType.PUBLIC_KEY,
                    publicKeyResponseJson = registrationResponseJson,
                )
                is CreatePasswordResponse -> CreateCredentialResult(
                    type = CredentialType.PASSWORD,
                )
                else -> CreateCredentialResult(
                    type = CredentialType.UNKNOWN,
                )
            }
        }

        @JvmStatic
        fun Credential.toGetResponse(): GetCredentialResult {
            // A password credential is returned with its id and password. A passkey returns its
            // authentication JSON, and any other credential subtype becomes UNKNOWN.
            return when (this) {
                is PasswordCredential -> {
                    GetCredentialResult(
                        type = CredentialType.PASSWORD,
                        id = id,
                        password = password,
                    )
                }
                is PublicKeyCredential -> {
                    GetCredentialResult(
                        type = CredentialType.PUBLIC_KEY,
                        publicKeyResponseJson = authenticationResponseJson,
                    )
                }
                else -> GetCredentialResult(
                    type = CredentialType.UNKNOWN,
                )
            }
        }

        @JvmStatic
        fun GetCredentialMessage.toGetRequest(): GetCredentialRequest {
            // Options are added in order: the password option first, if present, then each passkey
            // option in list order.
            val credentialOptions = buildList {
                // Allowed user ids are deduplicated through a set that keeps first-seen order; a
                // null list becomes empty. For example, ["a","a","b"] is sent as ["a","b"].
                passwordOption?.let { option ->
                    val allowedCredentials = option.allowedUserIds?.toSet() ?: emptySet()
                    add(
                        GetCustomCredentialOption(
                            CREDENTIAL_TYPE_PASSWORD,
                            Bundle().apply {
                                // The same id list goes into both the request and the candidate
                                // query bundles. The option has no system-provider requirement and
                                // no allowed-provider filter.
                                putStringArrayList(
                                    "androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS",
                                    ArrayList(allowedCredentials),
                                )
                            },
                            Bundle().apply {
                                putStringArrayList(
                                    "androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS",
                                    ArrayList(allowedCredentials),
                                )
                            },
                            false,
                            option.isAutoSelectAllowed ?: false,
                            emptySet(),
                            CredentialOption.PRIORITY_PASSWORD_OR_SIMILAR,
                        ),
                    )
                }
                // Each passkey option becomes its own GetPublicKeyCredentialOption with its
                // request JSON and client data hash.
                publicKeyOptions?.forEach { passkeyOption ->
                    add(
                        GetPublicKeyCredentialOption(
                            passkeyOption.requestJson,
                            passkeyOption.clientDataHash,
                        ),
                    )
                }
            }
            // Both a null password option with null passkey options and an empty passkey list end
            // up here.
            if (credentialOptions.isEmpty()) {
                throw CredentialError(
                    "INVALID_REQUEST",
                    "At least one credential option must be provided.",
                    null,
                )
            }
            // A null preferImmediatelyAvailableCredentials is passed as false. The origin is
            // passed as given.
            return GetCredentialRequest(
                credentialOptions,
                origin,
                preferImmediatelyAvailableCredentials = preferImmediatelyAvailableCredentials ?: false,
            )
        }
    }
}
