// Stand-in for Firebase Storage's StorageReference: a file under FirebaseStorage's local folder.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String child) {
        StringBuilder b = new StringBuilder(path);
        for (String s : child.split("/")) if (!s.isEmpty()) b.append(b.length() == 0 ? "" : "/").append(s);
        return new StorageReference(b.toString());
    }

    public String getPath() { return "/" + path; }

    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }

    private File file() { return new File(FirebaseStorage.folder(), path); }

    public UploadTask putFile(Uri uri) {
        boolean local = "file".equals(uri.getScheme());
        UploadTask task = new UploadTask(this, local ? new File(uri.getPath()).length() : -1);
        task.start(() -> local ? new FileInputStream(uri.getPath())
                : ActivityThread.currentApplication().getContentResolver().openInputStream(uri), file());
        return task;
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask(this, bytes.length);
        task.start(() -> new ByteArrayInputStream(bytes), file());
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(file().length());
        task.start(() -> new FileInputStream(file()), destination);
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        File f = file();
        return f.isFile() ? Tasks.forResult(Uri.fromFile(f)) : Tasks.forException(notFound());
    }

    public Task<Void> delete() { return file().delete() ? Tasks.forResult(null) : Tasks.forException(notFound()); }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at " + getPath(), null);
    }

    /**
     * Bucket is always "local", unlike Firebase's project bucket name.
     */
    @Override
    public String toString() { return "gs://local/" + path; }
}
