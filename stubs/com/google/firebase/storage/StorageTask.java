// Stand-in for Firebase Storage's StorageTask: copies a stream to a file on the main thread,
// with progress listeners, cancel, and the Task calls passed to a TaskCompletionSource.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progress = new CopyOnWriteArrayList<>();
    private volatile boolean canceled;
    long transferred, total = -1;

    abstract ResultT snapshot();

    public class SnapshotBase {
        private final long bytes = transferred, totalBytes = total;

        public long getBytesTransferred() { return bytes; }
        public long getTotalByteCount() { return totalBytes; }
        public StorageTask<ResultT> getTask() { return StorageTask.this; }
    }

    /** The copy goes to a part file that replaces out only when it is complete. */
    void start(Callable<InputStream> in, File out) {
        File part = new File(out.getAbsolutePath() + ".part");
        // The whole copy, opening the source included, blocks the main thread; Firebase does the
        // transfer on its own worker threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            try (InputStream i = in.call()) {
                part.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    for (int n = 0; n >= 0; n = i.read(buf)) {
                        if (canceled) throw new StorageException(StorageException.ERROR_CANCELED, "The operation was cancelled.", null);
                        o.write(buf, 0, n);
                        transferred += n;
                        if (n > 0) for (OnProgressListener<? super ResultT> l : progress) l.onProgress(snapshot());
                    }
                }
                if (!part.renameTo(out)) throw new java.io.IOException("Can't write " + out);
                source.setResult(snapshot());
            } catch (Exception e) {
                part.delete();
                source.setException(e instanceof StorageException ? e : e instanceof FileNotFoundException
                        ? new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist.", e)
                        : new StorageException(StorageException.ERROR_UNKNOWN, String.valueOf(e.getMessage()), e));
            }
        });
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progress.add(listener);
        return this;
    }

    public boolean cancel() {
        if (task.isComplete()) return false;
        canceled = true;
        return true;
    }

    public ResultT getSnapshot() { return snapshot(); }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return canceled && task.isComplete(); }
    @Override public ResultT getResult() { return task.getResult(); }
    @Override public <X extends Throwable> ResultT getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }
    @Override public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(l); return this; }
    @Override public StorageTask<ResultT> addOnSuccessListener(Executor e, OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnSuccessListener(Activity a, OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> l) { task.addOnCompleteListener(l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(Executor e, OnCompleteListener<ResultT> l) { task.addOnCompleteListener(e, l); return this; }
}
