/*
 * Drives SavedStateRestarter through a bare SavedStateRegistryOwner whose lifecycle the test sets
 * by hand. The first owner attaches, restores from nothing, registers a provider and saves into a
 * Bundle. A fresh owner then restores that Bundle and reads the provider's value back by key.
 * Restoring after the lifecycle has reached STARTED must throw.
 */
package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateRestarterTest {

    class Owner : SavedStateRegistryOwner {
        val lifecycleRegistry = LifecycleRegistry(this)
        /**
         * Created from this owner during construction, so savedStateRegistry can delegate to it.
         */
        val restarter = SavedStateRestarter.create(this)
        override fun getLifecycle(): Lifecycle = lifecycleRegistry
        override val savedStateRegistry: SavedStateRegistry get() = restarter.savedStateRegistry
    }

    @Test
    fun whatOneOwnerSavesTheNextOneRestores() {
        val first = Owner()
        // Attach, then a restore with null, must come before a provider is registered and state is
        // saved.
        first.restarter.performAttach()
        first.restarter.performRestore(null)
        first.savedStateRegistry.registerSavedStateProvider("draft") { Bundle().apply { putString("text", "hello") } }
        val saved = Bundle()
        // The provider's Bundle is written into saved under its key "draft".
        first.restarter.performSave(saved)

        val second = Owner()
        // The second owner restores without attaching first and reads the key straight afterwards.
        second.restarter.performRestore(saved)
        assertEquals("hello", second.savedStateRegistry.consumeRestoredStateForKey("draft")!!.getString("text"))

        val started = Owner().apply { lifecycleRegistry.currentState = Lifecycle.State.STARTED }
        assertThrows(IllegalStateException::class.java) { started.restarter.performRestore(saved) }
    }
}
