/*
 * Shows the local call log with search, call-back and multi-select delete. The shared selected
 * list drives both the adapter's marks and the menu. Every toggle redraws the rows and invalidates
 * the menu, so onPrepareOptionsMenu shows delete only while calls are selected. Calls started from
 * a row use the fragment's disposables, which live until onDestroy.
 */
package thirdtab

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.RealmManager
import app.observers.AppSession
import app.ui.binding.CallsBinding
import com.devlomi.hidely.hidelyviews.HidelyImageView
import io.reactivex.disposables.CompositeDisposable
import ui.adapters.CallLogAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.calling.NewCallActivity
import xyz.garvira.vxm.model.realms.FireCall
import xyz.garvira.vxm.utils.CallDialogHelper

/** The calls tab: the call log, searched, with a call-back button per call; long press selects calls to delete. */
class ThirdTabFragment : Fragment(), CallLogAdapter.CallActionListener {
    private val selected = ArrayList<FireCall>()
    private val disposables = CompositeDisposable()
    private lateinit var adapter: CallLogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the fragment's menu callbacks to run.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = CallsBinding.inflate(inflater, container, false)
        // A new adapter is made for each view and shares selected, so a selection outlasts a
        // recreated view.
        adapter = CallLogAdapter(RealmManager.getInstance().allCalls, selected, requireContext(), this)
        binding.rvCalls.layoutManager = LinearLayoutManager(requireContext())
        binding.rvCalls.adapter = adapter
        return binding.root
    }

    override fun onDestroy() {
        // Disposes whatever the call helpers added, ending their work together with the fragment.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_calls, menu)
        (menu.findItem(R.id.action_search).actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling.
            override fun onQueryTextSubmit(query: String) = false
            override fun onQueryTextChange(text: String): Boolean {
                // Filtering runs on every change of the text; returning true marks the change as
                // handled.
                adapter.filter(text)
                return true
            }
        })
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.action_delete).isVisible = selected.isNotEmpty()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_new_call -> {
            startActivity(Intent(requireContext(), NewCallActivity::class.java))
            true
        }
        R.id.action_delete -> {
            // The selected calls are removed from the local log. Then the selection is cleared and
            // delete hides.
            RealmManager.getInstance().deleteCalls(selected)
            toggle(null)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Calls back: a group call to the group, else a call to the user, of the same kind. */
    override fun onCallButtonClick(v: View, fireCall: FireCall) {
        // A call with no user gives no uid and is ignored.
        val uid = fireCall.user?.uid ?: return
        // A new helper is made for each tap and adds its work to the fragment's disposables.
        val helper = CallDialogHelper(requireActivity(), AppSession(), disposables)
        // The call keeps the logged call's video or voice kind.
        if (fireCall.isGroupCall) helper.confirmAndStartCall(fireCall.isVideo, uid)
        else helper.confirmAndRequestCall(fireCall.isVideo, uid)
    }

    override fun onItemClick(selectedIcon: HidelyImageView, v: View, fireCall: FireCall) {
        // Taps only toggle while a selection exists; with none, a tap does nothing.
        if (selected.isNotEmpty()) toggle(fireCall)
    }

    /**
     * A long press starts a selection or toggles a call within one.
     */
    override fun onItemLongClick(selectedIcon: HidelyImageView, v: View, fireCall: FireCall) = toggle(fireCall)

    /** Selects or unselects a call; null clears the selection. */
    private fun toggle(fireCall: FireCall?) {
        // remove returns false for a call that is not selected, which is then added.
        if (fireCall == null) selected.clear() else if (!selected.remove(fireCall)) selected.add(fireCall)
        adapter.notifyDataSetChanged()
        // Makes the menu be prepared again, so delete shows or hides.
        requireActivity().invalidateOptionsMenu()
    }
}
