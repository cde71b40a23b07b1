package xyz.garvira.vxm.activities.authentication

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import auth.AuthenticationFragment
import app.ui.binding.EnterPhoneNumberBinding
import app.chat.NetworkUtils
import app.chat.JsonUtils
import xyz.garvira.vxm.R
import xyz.garvira.vxm.utils.MyApp

class EnterPhoneNumberFragment : AuthenticationFragment() {
    private var _binding: EnterPhoneNumberBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; any other access throws.
     */
    private val binding get() = _binding!!

    private fun showConfirmationDialog(view: View) {
        // This trimmed snapshot is what gets submitted on OK, even though validation re-reads the
        // field itself.
        val number = binding.etNumber.text.toString().trim()
        val phoneToDisplay = binding.countryCodePicker.selectedCountryCodeWithPlus + number
        // Fires the field's done action, which normally hides the soft keyboard, before the dialog
        // opens.
        binding.etNumber.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AlertDialog.Builder(requireActivity()).apply {
            setMessage(requireActivity().getString(R.string.enter_phone_confirmation_message, phoneToDisplay))
            setNegativeButton(R.string.edit, null)
            setPositiveButton(R.string.ok) { dialog, which ->
                this@EnterPhoneNumberFragment.sendPhoneNumber(number, dialog, which)
            }
            show()
        }
    }

    private fun sendPhoneNumber(number: String, dialog: DialogInterface, which: Int) {
        val isConnected = NetworkUtils.isConnected(MyApp.context())

        // Connectivity is checked first, so an offline user sees that message even for a malformed
        // number. An empty field or any non-digit is rejected.
        val msg = if (!isConnected) {
            R.string.no_internet_connection
        } else if (TextUtils.isEmpty(binding.etNumber.text) ||
            !TextUtils.isDigitsOnly(binding.etNumber.text)
        ) {
            R.string.enter_correct_number
        } else {
            // Passes the country name code (e.g. "US"), not the "+1" prefix shown in the dialog.
            // With no listener, the submission is dropped silently.
            listener?.onPhoneNumberSubmitted(number, binding.countryCodePicker.selectedCountryNameCode)
            // Returning here skips the error message below.
            return
        }
        JsonUtils.showMessage(requireActivity(), requireActivity().getString(msg))
    }

    override fun onLoadingStart() {
        super.onLoadingStart()
        // Both controls stay disabled until loading ends, which prevents a second submission
        // meanwhile.
        binding.etNumber.isEnabled = false
        binding.btnVerify.isEnabled = false
    }

    override fun onLoadingEnd() {
        super.onLoadingEnd()
        binding.etNumber.isEnabled = true
        binding.btnVerify.isEnabled = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = EnterPhoneNumberBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.countryCodePicker.setDefaultCountryUsingNameCode("US")
        binding.countryCodePicker.setAutoDetectedCountry(true)
        binding.btnVerify.setOnClickListener(this::showConfirmationDialog)
    }
}
