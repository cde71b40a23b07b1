// Stands in for Virgil's ConvertionUtils (com.virgilsecurity.sdk.utils).
package com.virgilsecurity.sdk.utils

import java.util.Base64

object ConvertionUtils {
    @JvmStatic
    fun base64ToBytes(value: String): ByteArray = Base64.getDecoder().decode(value)
}
