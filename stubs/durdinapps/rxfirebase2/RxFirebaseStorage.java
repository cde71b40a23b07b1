// Stand-in for RxFirebase's RxFirebaseStorage (durdinapps.rxfirebase2, not served): storage
// transfers as RxJava 2 sources.
package durdinapps.rxfirebase2;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import io.reactivex.Maybe;
import io.reactivex.Single;
import java.io.File;
import java.util.concurrent.Callable;

public class RxFirebaseStorage {
    public static Maybe<Uri> getDownloadUrl(StorageReference ref) {
        return Maybe.create(emitter -> ref.getDownloadUrl()
                .addOnSuccessListener(emitter::onSuccess).addOnFailureListener(emitter::onError));
    }

    public static Single<FileDownloadTask.TaskSnapshot> getFile(StorageReference ref, File destination) {
        return single(() -> ref.getFile(destination));
    }

    public static Single<UploadTask.TaskSnapshot> putFile(StorageReference ref, Uri uri) {
        return single(() -> ref.putFile(uri));
    }

    private static <T> Single<T> single(Callable<Task<T>> start) {
        return Single.create(emitter -> start.call()
                .addOnSuccessListener(emitter::onSuccess).addOnFailureListener(emitter::onError));
    }
}
