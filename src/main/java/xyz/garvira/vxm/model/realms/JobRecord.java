/*
 * Links a record's id to the id of the job scheduled for it, and a flag keeps voice-state jobs
 * separate from others. jobId stays 0 from the constructor until setJobId stores the scheduled
 * job's id.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

/** The scheduled job of a record (a message, group or call id); voice-state jobs are kept apart. */
public class JobRecord extends RealmObject {
    private String recordId;
    private boolean voice;
    private int jobId;

    public JobRecord() {
    }

    public JobRecord(String recordId, boolean voice) {
        this.recordId = recordId;
        this.voice = voice;
    }

    public String getRecordId() { return recordId; }
    public boolean isVoice() { return voice; }
    public int getJobId() { return jobId; }
    public void setJobId(int jobId) { this.jobId = jobId; }
}
