/*
 * Re-enqueues stored work that has no pending job. Stored pending messages, preferences, settings
 * and events are handled in that order. For each one it asks RealmManager for the job id recorded
 * under its key. If no pending JobScheduler job has that id, it dispatches the matching
 * JobDispatcher call again.
 */
package app.chat;

import android.app.job.JobInfo;
import android.content.Context;

import nb.JobDispatcher;

import xyz.garvira.vxm.model.realms.EventRecord;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.Preference2;
import xyz.garvira.vxm.model.realms.Setting;

public abstract class JobSync {

    /**
     * Returns false when no id is stored (-1) without asking the scheduler; otherwise it scans all
     * pending jobs linearly for a matching id.
     */
    private static boolean isJobScheduled(String stringId, boolean voice) {

        int jobId = RealmManager.getInstance().findJobId(stringId, voice);

        if (jobId == -1) {

            return false;
        }

        for (JobInfo j : JobSchedulerHolder.getScheduler().getAllPendingJobs()) {

            if (j.getId() == jobId) {
                return true;
            }
        }

        return false;

    }

    public static void rescheduleJobs(Context context) {

        for (Message msg : RealmManager.getInstance().getPendingMessages()) {

            if (!isJobScheduled(msg.getMessageId(), false)) {
                JobDispatcher.sendNetworkRequest(context, msg.getMessageId(), msg.getChatId());
            }
        }

        for (Preference2 p : RealmManager.getInstance().getPreferences()) {
            // Preferences are the only group looked up with the voice flag set to true.
            if (!isJobScheduled(p.getKey(), true)) {
                JobDispatcher.updateVoiceMessageState(context, p.getKey(), null, p.getValue());
            }
        }

        for (Setting s : RealmManager.getInstance().getSettings()) {
            if (!isJobScheduled(s.getKey(), false)) {
                JobDispatcher.updateMessageState(context, s.getKey(), s.getValue(), null, s.getSortOrder());
            }
        }

        for (EventRecord e : RealmManager.getInstance().getEvents()) {

            // Events are keyed by their title, which serves as the chat id for both the check and
            // the dispatch.
            String chatId = e.getTitle();

            if (!isJobScheduled(chatId, false)) {
                // Type 2 replays a group update with the stored event; any other type restarts
                // fetching and creating the group.
                if (e.getType() == 2) {
                    JobDispatcher.updateGroup(context, e.getTitle(), e.getEvent());
                }

                else {

                    JobDispatcher.startFetchAndCreateGroup(context, chatId);
                }


            }

        }

    }
}
