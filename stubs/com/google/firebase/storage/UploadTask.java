// Stand-in for Firebase Storage's UploadTask.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference ref;

    UploadTask(StorageReference ref, long total) {
        this.ref = ref;
        this.total = total;
    }

    @Override TaskSnapshot snapshot() { return new TaskSnapshot(); }

    public class TaskSnapshot extends SnapshotBase {
        public StorageMetadata getMetadata() { return new StorageMetadata(ref, getBytesTransferred()); }
    }
}
