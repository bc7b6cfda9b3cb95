/*
 * Data passed between the plug-in and Dart: requests to create or get a credential, their results,
 * the prepare summary and CredentialError. CredentialError is a Throwable, so the plug-in's
 * suspend jobs throw it and callers read its code and details. Nearly every request field is
 * nullable or has a default, so which fields a request needs depends on its type.
 */
package messages

/** Messages exchanged with the Dart side of the plug-in. */
enum class CredentialType { PASSWORD, PUBLIC_KEY, UNKNOWN }

/** An error handed back to Dart: a code, a message and optional details. */
class CredentialError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable(message)

/**
 * For a cancellation the tests expect details to be this type with a null message; for other
 * manager failures they expect a plain string.
 */
data class CredentialErrorDetails(val message: String? = null)

/**
 * PASSWORD needs id and password, and PUBLIC_KEY needs requestJson; the tests expect
 * INVALID_REQUEST when these are missing and for UNKNOWN.
 */
data class CreateCredentialMessage(
    val type: CredentialType,
    val id: String? = null,
    val password: String? = null,
    val requestJson: String? = null,
    val clientDataHash: ByteArray? = null,
    val origin: String? = null,
    val preferImmediatelyAvailableCredentials: Boolean? = null,
    val isAutoSelectAllowed: Boolean? = null,
)

data class CreateCredentialResult(
    val type: CredentialType,
    val publicKeyResponseJson: String? = null,
)

/**
 * A null or empty allowedUserIds lets the memory manager answer with any saved password.
 */
data class PasswordOptionMessage(
    val allowedUserIds: List<String>? = null,
    val isAutoSelectAllowed: Boolean? = null,
)

data class PublicKeyOptionMessage(
    val requestJson: String,
    val clientDataHash: ByteArray? = null,
)

/**
 * With neither passwordOption nor publicKeyOptions set, the tests expect INVALID_REQUEST.
 */
data class GetCredentialMessage(
    val passwordOption: PasswordOptionMessage? = null,
    val publicKeyOptions: List<PublicKeyOptionMessage>? = null,
    val origin: String? = null,
    val preferImmediatelyAvailableCredentials: Boolean? = null,
)

data class GetCredentialResult(
    val type: CredentialType,
    val id: String? = null,
    val password: String? = null,
    val publicKeyResponseJson: String? = null,
)

data class PrepareGetCredentialResult(
    val hasPasswords: Boolean?,
    val hasPasskeys: Boolean?,
    val hasGoogleIdCredentials: Boolean?,
    val hasAuthenticationResults: Boolean?,
)
