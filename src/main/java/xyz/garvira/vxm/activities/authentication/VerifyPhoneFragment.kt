/*
 * Accepts the one-time code and submits it to the fragment's listener as soon as six characters
 * are present. It also shows the target number when a "phone" argument is supplied. Back presses
 * are intercepted to confirm cancellation before the listener is notified and the screen navigates
 * up.
 */
package xyz.garvira.vxm.activities.authentication

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import auth.AuthenticationFragment
import app.ui.binding.VerifyPhoneBinding
import xyz.garvira.vxm.R

class VerifyPhoneFragment : AuthenticationFragment() {
    private var _binding: VerifyPhoneBinding? = null

    private val binding get() = _binding!!

    private fun submitOtp() {
        // Sends the field text as it is, with no trimming or digit check.
        listener?.onCodeEntered(binding.etOtp.text.toString())
    }

    override fun onLoadingStart() {
        super.onLoadingStart()
        // Locks the code field while verification runs so the code cannot change mid-request.
        binding.etOtp.isEnabled = false
    }

    override fun onLoadingEnd() {
        super.onLoadingEnd()
        binding.etOtp.isEnabled = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = VerifyPhoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getString("phone")?.let {
            binding.otpInfoText.text = requireActivity().getString(R.string.enter_the_otp_sent_to, it)
        }

        binding.etOtp.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Submit automatically once the full 6-digit code is entered
                if (s?.length == 6) {
                    binding.etOtp.onEditorAction(EditorInfo.IME_ACTION_DONE)
                    submitOtp()
                }
            }
        })

        // Enabled from the start, so every back press while this view exists shows the dialog
        // instead of leaving.
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AlertDialog.Builder(requireActivity()).apply {
                    setMessage(R.string.cancel_verification_confirmation_message)
                    setNegativeButton(R.string.no, null)
                    setPositiveButton(R.string.yes) { _, _ ->
                        listener?.onCancelVerification()
                        Navigation.findNavController(binding.etOtp).navigateUp()
                    }
                    show()
                }
            }
        }.apply {
            // Tied to the view lifecycle, so the callback is removed when this view is destroyed
            // and is not stacked again when the view is recreated.
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, this)
        }
    }
}
