package xyz.garvira.vxm.activities.calling

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.activity.BaseActivity
import app.chat.RealmManager
import app.ui.binding.CallsBinding
import ui.adapters.CallAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.utils.CallDialogHelper

/** Picks a user to call, with a voice and a video button on each. */
class NewCallActivity : BaseActivity() {

    override fun requiresLockscreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = CallsBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        setTitle(R.string.new_call)
        val adapter = CallAdapter(RealmManager.getInstance().searchUsers("", false), true, this)
        adapter.setListener { _, user, isVideoCall ->
            CallDialogHelper(this, session, disposables).confirmAndRequestCall(isVideoCall, user.uid)
        }
        binding.rvCalls.layoutManager = LinearLayoutManager(this)
        binding.rvCalls.adapter = adapter
    }
}
