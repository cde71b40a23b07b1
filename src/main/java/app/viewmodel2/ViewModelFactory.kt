/*
 * Creates view models exactly as AndroidViewModelFactory does for the given Application.
 */
package app.viewmodel2

import android.app.Application
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(application: Application) : ViewModelProvider.AndroidViewModelFactory(application)
