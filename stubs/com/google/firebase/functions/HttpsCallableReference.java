// Stand-in for Cloud Functions' HttpsCallableReference: runs the named local function.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) { this.name = name; }

    public Task<HttpsCallableResult> call() { return call(null); }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            // Completes at once in the calling thread; Firebase instead sends an HTTPS request to
            // the function.
            return Tasks.forResult(new HttpsCallableResult(FirebaseFunctions.run(name, data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
