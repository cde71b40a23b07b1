/*
 * Builds view models by reflection, so every class it creates must declare a public constructor
 * taking exactly Context and LifecycleOwner; otherwise getConstructor throws
 * NoSuchMethodException.
 */
package base

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Creates a view model through its (Context, LifecycleOwner) constructor; it gets the application context. */
class LifecycleViewModelFactory(private val context: Context, private val owner: LifecycleOwner) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Context::class.java, LifecycleOwner::class.java).newInstance(context.applicationContext, owner)
}
