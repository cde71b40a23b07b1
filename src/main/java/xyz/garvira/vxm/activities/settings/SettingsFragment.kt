/*
 * Inflates the settings start screen and turns each row into a navigation to its own destination
 * in the nav graph. The profile row instead starts the photo activity with the saved photo path.
 * The desktop-login and delete-account rows are hidden. The binding lives only inside
 * onCreateView, and nothing is kept in fields.
 */
package xyz.garvira.vxm.activities.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.chat.PreferenceUtils
import app.ui.binding.SettingsBinding
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.ProfilePhotoActivity

/** The settings start screen: one entry for each settings screen the app holds. */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = SettingsBinding.inflate(inflater, container, false)
        // Looked up from this fragment, so it must sit in a NavHostFragment. Each destination id
        // must exist in its graph, or navigate throws.
        val nav = NavHostFragment.findNavController(this)
        binding.chatText.setOnClickListener { nav.navigate(R.id.chatPreferenceFragment) }
        binding.notificationsText.setOnClickListener { nav.navigate(R.id.notificationPreferenceFragment) }
        binding.securityText.setOnClickListener { nav.navigate(R.id.securityPreferencesFragment) }
        binding.privacyPolicyText.setOnClickListener { nav.navigate(R.id.privacyPolicyFragment) }
        binding.aboutText.setOnClickListener { nav.navigate(R.id.aboutFragment) }
        binding.subscriptionText.setOnClickListener { nav.navigate(R.id.subscriptionFragment) }
        // The user's own photo, which that screen lets them change.
        binding.profileText.setOnClickListener {
            // The photo path is read from preferences when the row is clicked, so it reflects the
            // latest saved photo.
            startActivity(Intent(requireContext(), ProfilePhotoActivity::class.java)
                .putExtra("extra_profile_path", PreferenceUtils.getSavedPhoto()))
        }
        // The app holds no screen for these.
        binding.desktopLoginText.visibility = View.GONE
        binding.deleteAccountText.visibility = View.GONE
        return binding.root
    }
}
