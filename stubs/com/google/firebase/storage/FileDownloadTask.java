// Stand-in for Firebase Storage's FileDownloadTask.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(long total) { this.total = total; }

    @Override TaskSnapshot snapshot() { return new TaskSnapshot(); }

    public class TaskSnapshot extends SnapshotBase {
    }
}
