package xyz.garvira.vxm.activities.main

import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.activity.BaseActivity
import app.callbacks.ChatListCallbacks
import app.chat.RealmManager
import app.status.StatusSyncViewModel
import app.viewmodel2.ViewModelFactory
import com.google.android.material.tabs.TabLayout
import rx.addTo
import ui.adapters.MainPagerAdapter
import xyz.garvira.vxm.R
import xyz.garvira.vxm.activities.NewChatActivity
import xyz.garvira.vxm.activities.NewGroupActivity
import xyz.garvira.vxm.activities.settings.SettingsActivity

/**
 * The main screen: chats, statuses and calls as tabs, search, a new chat and the settings. At
 * start it reports the app's version, restores the session, sets up encryption, clears the old
 * queues once and checks for a required update.
 */
class MainActivity : BaseActivity(), ChatListCallbacks {
    private val viewModel by viewModels<StatusSyncViewModel> { ViewModelFactory(application) }

    override fun requiresLockscreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewPager>(R.id.view_pager)
        pager.adapter = MainPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        val tabs = findViewById<TabLayout>(R.id.tab_layout)
        tabs.setupWithViewPager(pager)
        intArrayOf(R.string.chats, R.string.status, R.string.calls).forEachIndexed { i, title -> tabs.getTabAt(i)?.setText(title) }
        viewModel.toastMessages.observe(this) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        viewModel.checkVersion()
        viewModel.resetFlags()
        viewModel.initEncryption()
        viewModel.deleteOldMessages()
        viewModel.checkForUpdate().subscribe({ if (it) navigateToUpdate() }, {}).addTo(disposables)
    }

    override fun onResume() {
        super.onResume()
        viewModel.syncUsers(RealmManager.getInstance().getAllUsers())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        (menu.findItem(R.id.menu_item_search).actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(newText: String): Boolean {
                viewModel.searchQueries.value = newText
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_new_chat -> startActivity(Intent(this, NewChatActivity::class.java))
            R.id.menu_item_new_group -> startActivity(Intent(this, NewGroupActivity::class.java))
            R.id.menu_item_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun startChatActionMode(callback: ActionMode.Callback) {
        startActionMode(callback)
    }

    @Deprecated("The results of the screens the tabs start go to them through the view model.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.postActivityResult(requestCode, resultCode, data)
    }
}
