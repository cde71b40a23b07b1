// Stands in for E3Kit's exceptions (com.virgilsecurity.android.common.exception).
package com.virgilsecurity.android.common.exception

/**
 * Message is the enum name, not E3Kit's error text.
 */
class EThreeException(val description: Description, cause: Throwable? = null) : RuntimeException(description.name, cause) {
    enum class Description {
        USER_IS_ALREADY_REGISTERED, USER_IS_NOT_REGISTERED, PRIVATE_KEY_EXISTS, MISSING_PRIVATE_KEY,
        PRIVATE_KEY_BACKUP_EXISTS, NO_PRIVATE_KEY_BACKUP, WRONG_PASSWORD
    }
}

class GroupException(val description: Description) : RuntimeException(description.name) {
    enum class Description { GROUP_ALREADY_EXISTS, GROUP_WAS_NOT_FOUND, GROUP_PERMISSION_DENIED, GROUP_IS_OUTDATED }
}
