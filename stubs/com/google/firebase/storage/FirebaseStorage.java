// Stand-in for Firebase Storage (com.google.firebase.storage): files kept in a local folder, the
// app's files dir/storage (java.io.tmpdir/storage when there is no app).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }

    public StorageReference getReference(String path) { return getReference().child(path); }

    static File folder() {
        Application app = ActivityThread.currentApplication();
        return new File(app != null ? app.getFilesDir() : new File(System.getProperty("java.io.tmpdir")), "storage");
    }
}
