// Stands in for Virgil's crypto exceptions (com.virgilsecurity.sdk.crypto.exceptions).
package com.virgilsecurity.sdk.crypto.exceptions

class DecryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)

class VerificationException(message: String) : Exception(message)
