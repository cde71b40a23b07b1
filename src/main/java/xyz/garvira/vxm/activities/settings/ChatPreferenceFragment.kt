/*
 * Builds the chat settings screen from pref_chat and wires its backup, restore and storage
 * entries. Backup and restore run as coroutines in the fragment's lifecycle scope. Each shows its
 * progress in its own summary, reports failure or the result in a dialog, and then recomputes the
 * storage summary. The storage summary totals the sizes of the media folders that ChatBackup
 * lists.
 */
package xyz.garvira.vxm.activities.settings

import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.chat.FolderSizeCalculator
import app.chat.PreferenceUtils
import kotlinx.coroutines.launch
import xyz.garvira.vxm.R
import xyz.garvira.vxm.utils.ChatBackup
import xyz.garvira.vxm.utils.ZipUtils

/** Chat settings: back the chats up to the app's folder, restore them from there, and the media's storage usage. */
class ChatPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(bundle: Bundle?, key: String?) {
        addPreferencesFromResource(R.xml.pref_chat)
        // These keys must match those in pref_chat, or the !! throws when the screen is created.
        val backup = findPreference<Preference>("backup")!!
        showLastBackup(backup)
        backup.setOnPreferenceClickListener {
            val zip = ZipUtils()
            // done adds up every byte count the zipper posts, so the summary shows a running
            // total, for example 1.2 MB and then 3.4 MB, while the backup runs.
            var done = 0L
            backup.summary = getString(R.string.backing_up, size(done))
            zip.getSizeData().observe(this) { done += it; backup.summary = getString(R.string.backing_up, size(done)) }
            lifecycleScope.launch {
                // Any exception from create only leads to the error dialog. The summary re-reads
                // the stored last-backup time either way.
                val failed = runCatching { ChatBackup.create(zip) }.isFailure
                showLastBackup(backup)
                if (failed) tell(R.string.error)
                showStorage()
            }
            true
        }
        findPreference<Preference>("restore")!!.setOnPreferenceClickListener {
            it.setSummary(R.string.restore_in_progress)
            lifecycleScope.launch {
                // A null result shows the restored message. Any other value is shown as the
                // reason.
                tell(ChatBackup.restore() ?: R.string.chats_restored)
                it.setSummary(R.string.restore_chats_summary)
                showStorage()
            }
            true
        }
        showStorage()
    }

    private fun showLastBackup(backup: Preference) {
        val time = PreferenceUtils.getLastBackupTime()
        // Zero means no backup time was ever stored.
        backup.summary = if (time == 0L) getString(R.string.no_backup_yet) else getString(R.string.last_backup,
            DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
    }

    private fun showStorage() {
        // The summary is the total over all folders, so folders of 1, 2 and 3 MB show about 6 MB.
        findPreference<Preference>("storage")!!.summary =
            size(ChatBackup.mediaFolders().sumOf { FolderSizeCalculator.folderSize(it) })
    }

    private fun size(bytes: Long) = Formatter.formatShortFileSize(context, bytes)

    private fun tell(message: Int) {
        AlertDialog.Builder(requireContext()).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }
}
