/*
 * Builds the statuses tab from the local database and keeps it current. Each resume, and each
 * result event other than a success, rebuilds both adapters. Listeners on one's own statuses
 * record who saw them until the next rebuild or pause. An image pick goes out through the activity
 * and comes back as a result event from StatusSyncViewModel, which posts a media status through
 * StoryStore; deletions also go through StoryStore.
 */
package secondtab

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.chat.RealmManager
import app.chat.StatusFactory
import app.observers.AppSession
import app.result.ActivityResult
import app.status.StatusSyncViewModel
import app.ui.binding.StatusBinding
import com.devlomi.hidely.hidelyviews.HidelyImageView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import io.reactivex.disposables.CompositeDisposable
import rx.addTo
import store.StoryStore
import ui.adapters.StatusAdapter
import ui.adapters.StatusListAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.TextStatusActivity
import xyz.garvira.vxm.activities.ViewStatusActivity
import xyz.garvira.vxm.model.realms.Status
import xyz.garvira.vxm.model.realms.UserStatuses

/**
 * The statuses tab: one's own statuses of the last day (post an image or a text; each with its seen count;
 * select to delete) and one row per other user with statuses. Read again after each status sync.
 */
class SecondTabFragment : BaseFragment(), StatusListAdapter.OnStatusClickListener, StatusAdapter.StatusClickListener {
    override val disposables = CompositeDisposable()
    /**
     * Holds one seen-by subscription per own status shown. It is cleared before each rebuild and
     * on pause, so these subscriptions do not pile up.
     */
    private val seenByListeners = CompositeDisposable()
    private val viewModel by activityViewModels<StatusSyncViewModel>()
    private val store = StoryStore()
    /**
     * Shared by reference with StatusAdapter, so changes to it show after notifyDataSetChanged.
     */
    private val selected = ArrayList<Status>()
    private lateinit var binding: StatusBinding
    private lateinit var myStatuses: RecyclerView
    private lateinit var deleteButton: View
    private var adapter: StatusListAdapter? = null
    /**
     * The last search text, kept so that a rebuilt adapter is filtered again.
     */
    private var query = ""
    /**
     * The last result event acted on, compared by identity.
     */
    private var handled: ActivityResult? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = StatusBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val card = binding.myStatusCard
        myStatuses = card.findViewById(R.id.rv_my_status)
        myStatuses.layoutManager = LinearLayoutManager(context)
        binding.statusRecycler.layoutManager = LinearLayoutManager(context)
        deleteButton = card.findViewById(R.id.btn_delete_status)
        deleteButton.setOnClickListener { deleteSelected() }
        card.findViewById<View>(R.id.btn_text_status).setOnClickListener { startActivity(Intent(context, TextStatusActivity::class.java)) }
        card.findViewById<View>(R.id.btn_image_status).setOnClickListener {
            // The result comes back through the main screen's view model.
            Matisse.from(requireActivity()).choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.BMP))
                .maxSelectable(1).forResult(REQUEST_IMAGE)
        }
        viewModel.searchQueries.observe(viewLifecycleOwner) { query = it; adapter?.filterStatuses(it) }
        viewModel.resultEvents.observe(viewLifecycleOwner) { event ->
            // A new view is given the last event again.
            if (event === handled) return@observe
            handled = event
            // An Ok event for another request, or for a cancelled pick, is ignored. Any other kind
            // of event rebuilds the lists.
            if (event !is ActivityResult.Ok) showStatuses()
            else if (event.requestCode == REQUEST_IMAGE && event.resultCode == Activity.RESULT_OK)
                // Only the first picked path is posted; an empty result posts nothing.
                Matisse.obtainPathResult(event.data).firstOrNull()?.let { post(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        showStatuses()
    }

    override fun onPause() {
        super.onPause()
        // Stops hearing seen notices while the tab is not shown; onResume starts them again
        // through showStatuses.
        seenByListeners.clear()
    }

    /** Queries both lists again (a status of the last day is shown) and hears who saw one's own. */
    private fun showStatuses() {
        seenByListeners.clear()
        val mine = UserStatuses(AppSession.uid, null).filteredStatuses
        // Errors are dropped; StoryStore stores each update as it arrives.
        mine.forEach { store.listenSeenBy(it.statusId).subscribe({}, {}).addTo(seenByListeners) }
        myStatuses.adapter = StatusAdapter(mine, selected, context).also { it.setListener(this) }
        // A new adapter starts unfiltered, so a non-blank query is applied again.
        adapter = StatusListAdapter(RealmManager.getInstance().allStatuses, true, context, this).also {
            binding.statusRecycler.adapter = it
            if (query.isNotBlank()) it.filterStatuses(query)
        }
    }

    private fun post(path: String) {
        // A failed upload shows the error text through the view model. The lists are rebuilt at
        // once, not when the upload ends.
        store.upload(StatusFactory.createMediaStatus(path)).subscribe({}, { viewModel.postMessage(getString(R.string.error)) })
            .addTo(disposables)
        showStatuses()
    }

    private fun deleteSelected() {
        // Each status is deleted on its own, with errors dropped. Then the selection is cleared
        // and the delete button hides.
        selected.forEach { store.delete(it).subscribe({}, {}).addTo(disposables) }
        select(null)
    }

    /** Adds a status to the selection or takes it out; null clears it. */
    private fun select(status: Status?) {
        // Example: selecting a status that is already selected removes it; if it was the last one,
        // the delete button hides.
        if (status == null) selected.clear() else if (!selected.remove(status)) selected.add(status)
        deleteButton.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
        myStatuses.adapter?.notifyDataSetChanged()
    }

    private fun view(uid: String, statusId: String?) =
        startActivity(Intent(context, ViewStatusActivity::class.java).putExtra("uid", uid).putExtra("extra-status-id", statusId))

    /**
     * Opens the viewer on another user's statuses, with no status id.
     */
    override fun onStatusClick(view: View, userStatuses: UserStatuses) = view(userStatuses.userId, null)

    /**
     * While a selection exists, a tap toggles a status; otherwise the tap opens that status.
     */
    override fun onStatusClick(v: View, selectedIcon: HidelyImageView, status: Status) =
        if (selected.isEmpty()) view(status.userId, status.statusId) else select(status)

    override fun onStatusLongClick(v: View, selectedIcon: HidelyImageView, status: Status) = select(status)

    companion object {
        // The request code passed to Matisse and checked again when the result event arrives.
        const val REQUEST_IMAGE = 3041
    }
}
