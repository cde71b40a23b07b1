/*
 * Lazily fetches the system JobScheduler from the application context on the first call and caches
 * it in a static field for later calls.
 */
package app.chat;

import android.app.job.JobScheduler;
import android.content.Context;

import xyz.garvira.vxm.utils.MyApp;

public abstract class JobSchedulerHolder {

    private static JobScheduler scheduler;

    public static JobScheduler getScheduler() {

        if (scheduler == null) {
            scheduler = (JobScheduler) MyApp.context()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }

        return scheduler;
    }
}
