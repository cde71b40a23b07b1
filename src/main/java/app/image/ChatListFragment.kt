/*
 * Shows the signed-in user's chats from the local Realm store in a RecyclerView and keeps each
 * row's live state current through Firebase value listeners: typing or recording hints, delivery
 * status of last messages, and whether sent voice notes were heard. onViewCreated builds the
 * adapter and the listener objects, onResume registers them for the current chats, and onPause
 * removes them all. The order matters: the listeners have to exist before onResume passes them in.
 * A long press starts a contextual action mode for multi-select. Its menu offers mute toggling,
 * deletion of non-group chats and leaving active groups, with item visibility recomputed on each
 * selection change.
 */
package app.image

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.callbacks.ChatListCallbacks
import app.chat.FirebaseRefs
import app.chat.ListenerRegistry
import app.chat.MemberTracker
import app.chat.NetworkUtils
import app.chat.PreferenceUtils
import app.chat.RealmManager
import app.status.StatusSyncViewModel
import types.MessageTypes
import app.utils.TypingText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import app.observers.AppSession
import app.observers.GroupRepository
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.ProfilePhotoActivity
import xyz.garvira.vxm.activities.main.messaging.ChatActivity
import xyz.garvira.vxm.model.realms.Chat
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.Message
import xyz.garvira.vxm.model.realms.User
import xyz.garvira.vxm.utils.MyApp

class ChatListFragment : BaseFragment(), MemberTracker.MemberListener, ActionMode.Callback,
    ChatListAdapter.ChatListener {
    /**
     * Menu handed over by onCreateActionMode; stays null until an action mode has been created, so
     * the menu helpers check it before looking up items.
     */
    private var menu: Menu? = null
    /**
     * Non-null exactly while the contextual action mode is active; isActionModeActive decides
     * between selecting rows and opening chats from this value alone.
     */
    private var actionMode: ActionMode? = null

    private var recyclerView: RecyclerView? = null
    var adapter: ChatListAdapter? = null
        private set
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Live Realm results loaded in onViewCreated; the adapter, every observe method and the typing
     * and member callbacks look up row positions in this same collection.
     */
    var chats: RealmResults<Chat>? = null
        private set
    /**
     * Added to chats in onResume and removed in onPause, so change notifications only arrive while
     * the fragment is resumed.
     */
    private var chatsObserver: OrderedRealmCollectionChangeListener<RealmResults<Chat>>? = null
    private var typingListener: ValueEventListener? = null
    private var voiceListener: ValueEventListener? = null
    private var statListener: ValueEventListener? = null
    /**
     * Created lazily on the first active group chat and only ever grown; onPause calls
     * stopListening on each tracker.
     */
    private var groupTypingListeners: MutableList<MemberTracker>? = null
    /**
     * Collects every Firebase value listener registered in onResume so onPause can detach them all
     * with a single removeAll.
     */
    private var listenerManager: ListenerRegistry? = null
    /**
     * Null when the host activity does not implement ChatListCallbacks, because onAttach uses a
     * safe cast.
     */
    private var callbacks: ChatListCallbacks? = null
    private val chatViewModel by activityViewModels<StatusSyncViewModel>()
    private val userImageViewModel by activityViewModels<UserImageViewModel>()
    /**
     * Chats picked in action mode, in tap order; onDestroyActionMode empties it, so anything that
     * reads it must run before the action mode finishes.
     */
    private var selectedChats: ArrayList<Chat> = ArrayList()

    private val groupRepository = GroupRepository()
    /**
     * Handed to BaseFragment through the disposables override; exitSelectedGroups adds its
     * subscriptions here.
     */
    private val compositeDisposable = io.reactivex.disposables.CompositeDisposable()

    /**
     * Registers the shared stat listener for the last message of each broadcast chat. A chat is
     * skipped when its user is missing or not a broadcast, or when it has no last message, or the
     * message is a group event or has status 3.
     */
    private fun observeBroadcastStats() {
        for (chat in chats ?: emptyList()) {
            val message = chat.lastMessage
            val user = chat.getUser()
            if (user == null || !user.isBroadcastBool) {
                continue
            }
            if (message == null || message!!.getType() == MessageTypes.GROUP_EVENT || message!!.getStatus() == 3) {
                continue
            }
            // Path messageStat/<chatId>/<messageId>; MessageStatListener later recovers both ids
            // from the snapshot key and its parent key.
            val messageRef = FirebaseRefs.messageStat
                .child(chat.chatId)
                .child(message!!.messageId)
            listenerManager!!.addValueListener(messageRef, statListener)
        }
    }

    /**
     * Same status filter as the broadcast loop, for a single chat. onResume calls it for the
     * user's own last messages, and the chats observer calls it when a changed row has status 0 or
     * 1.
     */
    private fun observeMessageStat(chatId: String, lastMessage: Message?) {
        if (lastMessage == null || lastMessage.getType() == MessageTypes.GROUP_EVENT || lastMessage.getStatus() == 3) {
            return
        }
        val messageRef = FirebaseRefs.messageStat
            .child(chatId)
            .child(lastMessage.messageId)
        listenerManager!!.addValueListener(messageRef, statListener)
    }

    /**
     * Does nothing when no one is signed in, since the one-to-one path below is keyed by
     * AppSession.uid.
     */
    private fun observeTypingStats() {
        if (!AppSession.isLoggedIn) {
            return
        }

        for (chat in chats!!) {
            val user = chat.getUser() ?: continue
            // Active groups get a MemberTracker built from the group's members, with this fragment
            // passed in as its listener. Every other chat, including inactive groups, gets the
            // one-to-one typing listener.
            if (user.isGroupBool && user.getGroup().isActive()) {
                if (groupTypingListeners == null) {
                    groupTypingListeners = ArrayList()
                }
                groupTypingListeners!!.add(
                    MemberTracker(
                        user.getGroup().getMembers(),
                        user.uid,
                        this
                    )
                )
            } else {
                // Path typingStat/<other uid>/<own uid>: the other user writes their state under
                // our uid, and typingListener turns the parent key, the other uid, back into a
                // chat id.
                val typingRef = FirebaseRefs.mainRef
                    .child("typingStat")
                    .child(user.uid)
                    .child(AppSession.uid)
                listenerManager!!.addValueListener(typingRef, typingListener)
            }
        }
    }

    /**
     * Tracks whether the other side has heard a voice note. Only the last message of a
     * non-broadcast chat qualifies, and only when it is a voice message sent by this user that is
     * not yet marked listened.
     */
    private fun observeVoiceStats() {
        for (chat in chats!!) {
            val lastMessage = chat.getLastMessage()
            val user = chat.getUser()
            if (user == null || user.isBroadcastBool) {
                continue
            }
            if (lastMessage == null || lastMessage.getType() == MessageTypes.GROUP_EVENT || !lastMessage.isVoice()) {
                continue
            }
            // Only unheard voice notes that this user sent are watched; a received or
            // already-listened note never changes this row.
            if (lastMessage.fromId != AppSession.uid
                || lastMessage.isListened()
            ) {
                continue
            }
            val statsRef = FirebaseRefs.voiceMessageStat
                .child(lastMessage.chatId)
                .child(lastMessage.messageId)
            listenerManager!!.addValueListener(statsRef, voiceListener)
        }
    }

    /**
     * Needs every selected chat to be an active group. Example: [active group, one-to-one] sets
     * true, then returns false at the second item. An empty selection also returns false, because
     * the flag starts false.
     */
    private fun allSelectedAreGroups(): Boolean {
        var allGroups = false
        for (chat in selectedChats) {
            val user = chat.getUser()
            if (user != null && user.isGroupBool && user.getGroup().isActive()) {
                allGroups = true
            } else {
                return false
            }
        }
        return allGroups
    }

    /**
     * Deletion only happens after the user confirms; the negative button just closes the dialog.
     */
    private fun confirmDeleteChats() {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.confirmation)
            .setMessage(R.string.delete_conversation_confirmation)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes) { dialog, which -> deleteSelectedChats() }
            .show()
    }

    /**
     * Deletes each selected chat from the local Realm only; no network call is made here.
     */
    private fun deleteSelectedChats() {
        for (chat in selectedChats) {
            RealmManager.getInstance().deleteChat(chat.chatId)
        }
        // Has to come after the loop, since ending the action mode runs onDestroyActionMode, which
        // clears selectedChats.
        finishActionMode()
    }

    private fun finishActionMode() {
        if (actionMode != null) actionMode!!.finish()
    }

    /**
     * When there is no connection it returns without a dialog or any message, so the tap appears
     * to do nothing.
     */
    private fun confirmExitGroup() {
        if (!NetworkUtils.isConnected(MyApp.context())) {
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirmation)
            .setMessage(R.string.exit_group)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes) { dialog, which ->
                exitSelectedGroups()
            }
            .show()
    }

    /**
     * Asks the repository to remove this user from each selected group, one subscription per chat.
     * The local cleanup in leaveGroup runs only after that request succeeds; a failure only shows
     * an error toast.
     */
    private fun exitSelectedGroups() {
        for (chat in selectedChats) {
            // Each lambda holds its own chat, so clearing selectedChats when the action mode ends
            // does not change which chat a late result refers to.
            disposables.add(
                groupRepository.exitGroup(chat.chatId, AppSession.uid)
                    .subscribe(  { leaveGroup(chat) }
                        ,{ t -> Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show() })
            )
        }
        // Runs right after subscribing, so the action mode closes before any exit result comes
        // back.
        finishActionMode()
    }

    /**
     * Local follow-up to a successful exit: marks the group exited in Realm, then records a LEFT
     * group event by this user for the chat's user.
     */
    private fun leaveGroup(chat: Chat) {
        RealmManager.getInstance().exitGroup(chat.chatId)
        GroupEvent(
            AppSession.uid,
            GroupEvent.LEFT,
            null
        )
            .createGroupEvent(chat.getUser(), null)
    }

    override val disposables: io.reactivex.disposables.CompositeDisposable
        get() {
            return compositeDisposable
        } // for the BaseFragment interface

    private fun bindViews(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.rv_chats)
    }

    /**
     * True as soon as any selected chat is an active group; updateMenuItems uses it to hide
     * Delete.
     */
    private fun hasGroupChats(): Boolean {
        for (chat in selectedChats) {
            val user = chat.getUser()
            if (user != null && user.isGroupBool && user.getGroup().isActive()) {
                return true
            }
        }
        return false
    }

    /**
     * True if any selected chat is muted; with more than one selection this hides the mute item.
     */
    private fun hasMutedChats(): Boolean {
        for (chat in selectedChats) {
            if (chat.isMuted()) {
                return true
            }
        }
        return false
    }

    private fun isActionModeActive(): Boolean {
        return actionMode != null
    }

    /**
     * Order matters: the chat goes into the list first so the count in the title and the menu
     * refresh include it. Example: a second selection sets the title to "2" and runs the
     * multi-select menu rules.
     */
    private fun selectChat(view: View, chat: Chat) {
        selectedChats.add(chat)
        adapter?.selectItem(view, chat)
        val selected: Int = selectedChats.size
        actionMode?.title = "" + selected
        updateSelectionMenu(selected)
    }

    /**
     * Removing the last selected chat ends the action mode instead of refreshing the menu, and
     * onDestroyActionMode then clears the adapter's selection.
     */
    private fun deselectChat(view: View, chat: Chat) {
        selectedChats.remove(chat)
        adapter?.deselectItem(view, chat)
        actionMode?.title = "" + selectedChats.size
        if (selectedChats.isEmpty()) {
            finishActionMode()
        } else {
            updateSelectionMenu(selectedChats.size)
        }
    }

    /**
     * Runs for every query sent through the activity's StatusSyncViewModel, after the BaseFragment
     * handling, and narrows the adapter rows through its filter.
     */
    override fun onSearchQuery(query: String) {
        super.onSearchQuery(query)
        adapter?.filter(query)
    }

    // Shared by observeBroadcastStats() and observeMessageStat() — created once, reused.
    private fun createStatListener() {
        statListener = MessageStatListener()
    }

    /**
     * Looks at the first change range only. Example: rows 2–3 and 7 change together, so only the
     * chat at index 2 is checked and rows 3 and 7 get no new stat listener.
     */
    private fun createChatsObserver() {
        chatsObserver = OrderedRealmCollectionChangeListener { chats, changeSet ->
            val changeRanges = changeSet.getChangeRanges()
            if (changeRanges.isEmpty()) {
                return@OrderedRealmCollectionChangeListener
            }
            val changedChat = chats[changeRanges[0].startIndex]!!
            val lastMessage = changedChat.getLastMessage()
            if (lastMessage == null) return@OrderedRealmCollectionChangeListener
            // Only a last message in delivery state 0 or 1 gets a stat listener here;
            // observeMessageStat also skips group events and state 3.
            if (lastMessage.getStatus() == 0 || lastMessage.getStatus() == 1) {
                observeMessageStat(changedChat.chatId, lastMessage)
            }
        }
    }

    /**
     * Handles the one-to-one typingStat value. 1 shows the typing text and 2 shows recording, each
     * hiding the last-message line and voice icon. Any other value restores the normal row.
     * Deleted or missing values are ignored.
     */
    private fun createTypingListener() {
        typingListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val data: Any? = dataSnapshot.getValue()
                if (data == null) {
                    return
                }
                val isTyping = dataSnapshot.getValue(Int::class.java)!!
                val chatId = dataSnapshot.getRef()
                    .getParent()!!.key
                val chatTemp = Chat()
                chatTemp.setChatId(chatId)

                // indexOf relies on Chat equality, so a probe carrying only the chat id finds the
                // row only if equality compares chatId. -1 means no row matches.
                val chatPosition: Int = chats?.indexOf(chatTemp) ?: -1
                if (chatPosition == -1) {
                    // no corresponding chat
                    return
                }

                // A row that is scrolled off screen has no holder. The state is then not stored
                // either, because the early return comes before the map update.
                val holder =
                    recyclerView!!.findViewHolderForAdapterPosition(chatPosition) as ChatListAdapter.ChatHolder?
                if (holder == null) {
                    // chat not in view
                    return
                }
                // Saves the state in the adapter's typingStatHashmap alongside changing the
                // visible holder.
                adapter!!.typingStatHashmap.put(chatTemp.chatId, isTyping)
                val typingText = holder.typingText
                val lastMessageView = holder.lastMessageView
                val voiceIcon = holder.voiceIcon
                if (isTyping == 1 || isTyping == 2) {
                    lastMessageView.visibility = View.GONE
                    voiceIcon.visibility = View.GONE
                    typingText.visibility = View.VISIBLE
                    val res: Int
                    if (isTyping == 1) {
                        res = R.string.typing
                    } else if (isTyping == 2) {
                        res = R.string.recording
                    } else {
                        return
                    }
                    typingText.text = getResources().getString(res)
                } else {
                    // For any value other than 1 or 2, the entry is dropped and the normal row
                    // comes back. The voice icon shows again only for the user's own last message
                    // whose type has a stat icon.
                    adapter!!.typingStatHashmap.remove(chatTemp.chatId)
                    typingText.visibility = View.GONE
                    lastMessageView.visibility = View.VISIBLE
                    val lastMessage = chats!![chatPosition]!!.getLastMessage()
                    if (lastMessage == null || lastMessage.getType() == MessageTypes.GROUP_EVENT || MessageTypes.hasNoStatIcon(
                            lastMessage.getType()
                        )
                    ) {
                        return
                    }
                    if (lastMessage.fromId != AppSession.uid) {
                        // not your own message
                        return
                    }
                    voiceIcon.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
    }

    /**
     * Any non-null value under voiceMessageStat/<chatId>/<messageId> marks that voice note as
     * listened in Realm; the stored value is never read.
     */
    private fun createVoiceListener() {
        voiceListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    return
                }
                val messageId = dataSnapshot.getKey()
                val chatId = dataSnapshot.getRef()
                    .getParent()!!.key
                RealmManager.getInstance().setVoiceMessageListened(messageId, chatId)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
    }

    /**
     * Flips each selected chat on its own. A mixed selection therefore swaps states per chat
     * rather than setting them all alike.
     */
    private fun toggleMuteSelected() {
        for (chat in selectedChats) {
            if (chat.isMuted()) {
                RealmManager.getInstance().setChatMuted(chat.chatId, false)
            } else {
                RealmManager.getInstance().setChatMuted(chat.chatId, true)
            }
        }
        finishActionMode()
    }
    /**
     * A single instance serves every message stat path. It reads the value as an Int status, takes
     * the message id from the snapshot key and the chat id from the parent key, and writes the
     * status to Realm.
     */
    private class MessageStatListener : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value == null) {
                return
            }
            val stat = dataSnapshot.getValue(Int::class.java)!!
            val messageId = dataSnapshot.key
            val reference = dataSnapshot.ref
            val chatId = reference.parent!!.key
            RealmManager.getInstance().updateMessageStatus(messageId, chatId, stat)
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }
    /**
     * Group counterpart of typingListener, called with this fragment as the MemberTracker
     * listener. The state is stored for any action, but the row changes only for 1 or 2, showing
     * "<userName> is <action text>".
     */
    override fun onMemberChanged(typingAction: Int, chatId: String, user: User?) {
        val chatTemp = Chat()
        chatTemp.setChatId(chatId)

        val chatPosition: Int = chats!!.indexOf(chatTemp)
        if (chatPosition == -1) {
            // no corresponding chat
            return
        }

        // Checked after the lookup, so a null user ends the call even when the chat is visible.
        if (user == null) return
        val chat = chats!![chatPosition]

        val holder =
            recyclerView!!.findViewHolderForAdapterPosition(chatPosition) as ChatListAdapter.ChatHolder?
        if (holder == null) {
            // chat not in view
            return
        }
        adapter!!.typingStatHashmap.put(
            chat!!.chatId,
            typingAction
        )
        val typingText = holder.typingText
        val lastMessageView = holder.lastMessageView
        val voiceIcon = holder.voiceIcon
        if (typingAction == 1 || typingAction == 2) {
            lastMessageView.visibility = View.GONE
            voiceIcon.visibility = View.GONE
            typingText.visibility = View.VISIBLE
            val typingActionString: String =
                TypingText.getActionText(getActivity(), typingAction)
            typingText.text = user.userName + " is " + typingActionString
        }
    }

    /**
     * Resets a group row once no member is typing: the stored state is removed and the
     * last-message line shows again. The voice icon returns only for the user's own last message
     * whose type has a stat icon.
     */
    override fun onGroupEmpty(groupId: String) {
        val chatTemp = Chat()
        chatTemp.setChatId(groupId)

        val chatPosition: Int = chats!!.indexOf(chatTemp)
        if (chatPosition == -1) {
            // no corresponding chat
            return
        }

        val chat = chats!![chatPosition]

        val holder =
            recyclerView!!.findViewHolderForAdapterPosition(chatPosition) as ChatListAdapter.ChatHolder?
        if (holder == null) {
            // chat not in view
            return
        }
        adapter!!.typingStatHashmap.remove(chat!!.chatId)
        val typingText = holder.typingText
        val lastMessageView = holder.lastMessageView
        typingText.visibility = View.GONE
        lastMessageView.visibility = View.VISIBLE
        val lastMessage =
            chats!![chatPosition]!!.getLastMessage()
        if (lastMessage == null || lastMessage.getType() == MessageTypes.GROUP_EVENT || MessageTypes.hasNoStatIcon(
                lastMessage.getType()
            )
        ) {
            return
        }
        if (lastMessage.fromId != AppSession.uid
        ) {
            // not your own message
            return
        }
        val voiceIcon = holder.voiceIcon
        voiceIcon.visibility = View.VISIBLE
    }

    /**
     * When a row reports its unread count, the activity's UserImageViewModel may refresh that
     * user's image, with the count passed along.
     */
    override fun onUnreadChanged(unreadCount: Int, chat: Chat?) {
        if (chat != null) {
            val user = chat.getUser()
            if (user != null) userImageViewModel.fetchImageIfStale(
                unreadCount,
                user
            )
        }
    }

    /**
     * Sends LiveData search queries through the same path as queries from BaseFragment.
     */
    private fun refreshChatsFor(query: String) {
        onSearchQuery(query)
    }

    override fun openProfile(user: User) {
        val intent = Intent(requireContext(), ProfilePhotoActivity::class.java)
        intent.putExtra("uid", user.uid)

        startActivity(intent)
    }

    /**
     * A long press only starts selection. When an action mode is already active it is ignored, and
     * selection changes go through onChatClick.
     */
    override fun onChatLongClick(chat: Chat, view: View) {
        if (!isActionModeActive()) {
            callbacks!!.startChatActionMode(this)
            selectChat(view, chat)
        }
    }

    /**
     * In action mode a tap toggles the chat's selection; otherwise it opens ChatActivity for the
     * chat's user, passing only the uid.
     */
    override fun onChatClick(chat: Chat, view: View) {
        if (isActionModeActive()) {
            if (selectedChats.contains(chat)) {
                deselectChat(view, chat)
            } else {
                selectChat(view, chat)
            }
        } else {
            if (chat.getUser() != null) {
                val user = chat.getUser()
                val intent = Intent(getContext(), ChatActivity::class.java)
                intent.putExtra("uid", user.uid)
                startActivity(intent)
            }
        }
    }

    /**
     * Every item is reported as handled. Mute finishes the mode right away, while delete and exit
     * finish it only after their dialogs are confirmed.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_item_mute -> {
                toggleMuteSelected()
            }

            R.id.menu_item_delete -> {
                confirmDeleteChats()
            }

            R.id.exit_group_item -> {
                confirmExitGroup()
            }
        }
        return true
    }

    private fun updateSelectionMenu(chatsSize: Int) {
        // With several chats selected the mute item shows only when none is muted, and then it
        // shows the mute icon, so toggling mutes them all.
        if (chatsSize > 1) {
            // multiple selections: hide the mute toggle if any selected chat is muted
            val hasMutedChats: Boolean = hasMutedChats()
            if (hasMutedChats) {
                setMuteVisible(false)
            } else {
                setMuteVisible(true)
                var muteItem: MenuItem? = null
                if (menu != null) muteItem = menu!!.findItem(R.id.menu_item_mute)
                setMuteIcon(muteItem, false)
            }
        } else if (chatsSize == 1 && selectedChats.size == 1) {
            val isMuted: Boolean = selectedChats[0].isMuted()
            setMuteVisible(true)
            var muteItem: MenuItem? = null
            if (menu != null) muteItem = menu!!.findItem(R.id.menu_item_mute)
            setMuteIcon(muteItem, isMuted)
        }
        updateMenuItems()
    }

    /**
     * Runs after each selection change through updateSelectionMenu. Delete and exit are mutually
     * exclusive for any mix that contains an active group, and an empty selection hides exit.
     */
    private fun updateMenuItems() {
        if (menu != null) {
            // only allow deletion when no active groups are selected
            val deleteItem: MenuItem? = menu!!.findItem(R.id.menu_item_delete)
            deleteItem?.isVisible = !hasGroupChats()


            // only allow exit group when all selected are active groups
            val exitGroupItem: MenuItem? = menu!!.findItem(R.id.exit_group_item)
            exitGroupItem?.isVisible = allSelectedAreGroups()
        }
    }

    /**
     * The icon shows the action a tap would take: a muted chat shows ic_volume_up, an unmuted one
     * ic_volume_off.
     */
    private fun setMuteIcon(muteItem: MenuItem?, isMuted: Boolean) {
        muteItem?.setIcon(if (isMuted) R.drawable.ic_volume_up else R.drawable.ic_volume_off)
    }

    private fun setMuteVisible(visible: Boolean) {
        val muteItem: MenuItem? = menu?.findItem(R.id.menu_item_mute)
        muteItem?.isVisible = visible
    }

    /**
     * Depends on chats having been loaded first in onViewCreated, since the adapter receives that
     * collection.
     */
    private fun setupRecycler() {
        adapter = ChatListAdapter(chats, true, requireActivity(), this)
        layoutManager = LinearLayoutManager(activity)
        recyclerView!!.setLayoutManager(layoutManager)
        recyclerView!!.setAdapter(adapter)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callbacks = context as? ChatListCallbacks
    }

    /**
     * Saves the menu so later selection updates can show or hide items. The title starts at "1"
     * because the mode opens with a single chat selected.
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        this.actionMode = actionMode
        val inflater: MenuInflater = actionMode.menuInflater
        inflater.inflate(R.menu.menu_action_chat_list, menu)
        this.menu = menu
        actionMode.title = "1"
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_chats, container, false)
        bindViews(view)
        return view
    }

    /**
     * Releases the adapter only when the fragment itself is destroyed, not each time the view goes
     * away.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter?.release()
    }

    /**
     * Called whenever the mode ends, through finishActionMode or by the user closing it, so the
     * selection never outlives the action bar.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        this.actionMode = null
        selectedChats.clear()
        adapter?.clearSelection()
    }

    /**
     * Undoes everything onResume registered: the Firebase listeners, the group member trackers and
     * the Realm change listener. An open action mode is also closed, so the selection does not
     * survive a pause.
     */
    override fun onPause() {
        super.onPause()
        listenerManager!!.removeAll()
        if (groupTypingListeners != null) {
            for (listener in groupTypingListeners!!) {
                listener.stopListening()
            }
        }
        chats?.removeChangeListener(chatsObserver)
        if (adapter != null) adapter!!.clearSelection()
        if (actionMode != null) actionMode!!.finish()
    }

    /**
     * Returns false because onCreateActionMode already built the menu, and later changes go
     * straight through the saved menu reference.
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        return false
    }

    /**
     * Registers listeners every time the fragment resumes; onPause removes them, so nothing is
     * registered twice.
     */
    override fun onResume() {
        super.onResume()

        observeTypingStats()
        observeVoiceStats()
        observeBroadcastStats()
        // The user's own last messages in any chat get a stat listener here. Broadcast chats are
        // also covered by observeBroadcastStats.
        chats?.forEach { if (it.lastMessage?.fromId == AppSession.uid) observeMessageStat(it.chatId, it.lastMessage) }
        // Attached last, so changes after resume can add stat listeners for new last messages.
        chats?.addChangeListener(chatsObserver)
    }

    /**
     * Setup order: the registry and chats come first, then the adapter, then the listener objects
     * that onResume will register. Search queries are observed with the view's lifecycle, so
     * updates stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listenerManager = ListenerRegistry()
        chats = RealmManager.getInstance().getChats()
        setupRecycler()

        // for user typing status
        createTypingListener()
        createVoiceListener()

        createStatListener()
        createChatsObserver()
        chatViewModel.searchQueries.observe(
            viewLifecycleOwner
        ) { query ->
            refreshChatsFor(query)
        }
    }
}
