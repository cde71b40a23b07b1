/*
 * Wraps a SavedStateRegistryController for an owner and enforces the order of its calls. Attach
 * must run while the owner's lifecycle is still INITIALIZED, and restore must run before STARTED.
 * If attach has not run yet, restore runs it first. Instances come only from create.
 */
package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateRestarter private constructor(private val owner: SavedStateRegistryOwner) {
    private val controller = SavedStateRegistryController.create(owner)
    val savedStateRegistry: SavedStateRegistry = controller.savedStateRegistry
    /**
     * Set by performAttach so that performRestore attaches only when attach has not already run.
     */
    private var restored = false

    fun performAttach() {
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        controller.performAttach()
        restored = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!restored) performAttach()
        val lifecycle = owner.lifecycle
        // Restoring at or after STARTED throws IllegalStateException.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        controller.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }
}
