/*
 * Creates, looks up and resolves group invite links stored as a pair of Firebase entries:
 * groupLinksRef/groupId holds the invite key and inviteLinksRef/key holds the group id. Creating a
 * link generates a fresh push key and reads the group's current key, deleting the old reverse
 * entry if one exists. It then writes the group-side entry, then the reverse entry, and finally
 * caches the pair in Realm, in that order. Each step runs in a completion listener of the one
 * before, and a failure ends the chain with onFailure. resolveInvite reuses an existing key and
 * creates one only when none is stored, while readInviteGroupId maps a key back to its group.
 */
package app.chat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.MyApp;

public abstract class InviteLinks {

    /**
     * Stores the group-to-key pair locally through RealmManager; called only after both remote
     * writes succeed or after a lookup finds a key.
     */
    static void cacheInviteKey(String groupId, String inviteKey) {
        cacheInvite(groupId,inviteKey);
    }

    static void storeInviteAndNotify(String groupId, String inviteKey, InviteCreateCallback callback) {
         writeInviteLink(groupId, inviteKey, callback);
     }

    public static void createInvite(String groupId, InviteCreateCallback callback) {
        // The key is created before the lookup so the same value travels through every later step
        // of the chain.
        String newKey = newInviteKey(groupId);
        LookupCallback lookupCallback = new InviteLookupCallback(groupId,newKey,callback);
        listenForInvite(groupId,lookupCallback);
    }

    private static String newInviteKey(String groupId) {
        // push() only generates a unique child key here; nothing is written under
        // inviteLinksRef/groupId, and the key is later used directly under inviteLinksRef.
        return FirebaseRefs.inviteLinksRef.child(groupId).push().getKey();
    }

    private static void listenForInvite(String groupId,LookupCallback callback) {
        FirebaseRefs.groupLinksRef.child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An absent entry is reported as onResult(null), which callers treat as "no invite
                // yet" rather than a failure; a cancelled read is the only path to onFailure.
                if(dataSnapshot.getValue() == null){
                    if(callback != null){
                        callback.onResult(null);
                    }
                    return;
                }
                String key = dataSnapshot.getValue(String.class);
                if(callback != null){
                    callback.onResult(key);
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                if(callback != null){
                    callback.onFailure();
                }
            }
        });
    }

    public static String buildInviteUrl(String groupId) {
        String url = "http://" + MyApp.context().getString(R.string.group_invite_host);
        return url + "/" + groupId;
    }

    public static void resolveInvite(String groupId,LookupCallback callback) {
        // A stored key is cached and returned as is. When none exists, a new one is created, which
        // reads groupLinksRef a second time before writing.
        listenForInvite(groupId,new LookupCallback() {
            public void onResult(String inviteKey) {
                if(inviteKey == null){
                    createInvite(groupId,new InviteCreateCallback() {
                        public void onResult(String inviteKey) {
                            if(callback != null){
                                callback.onResult(inviteKey);
                            }
                        }

                        public void onFailure() {
                            if(callback != null){
                                callback.onFailure();
                            }
                        }
                    });
                }else{
                    cacheInviteKey(groupId,inviteKey);
                    if(callback != null){
                        callback.onResult(inviteKey);
                    }
                }
            }

            public void onFailure() {
                if(callback != null){
                    callback.onFailure();
                }
            }
        });
    }

    public static void readInviteGroupId(String inviteKey, GroupIdCallback callback) {
        FirebaseRefs.inviteLinksRef.child(inviteKey).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() == null){
                    callback.onMissing();
                    return;
                }
                // Any non-string value, such as a number or a map, counts as missing, as does a
                // cancelled read, so callers get only onFound or onMissing.
                String groupId = dataSnapshot.getValue() instanceof String?
                        (String) dataSnapshot.getValue(): null;
                if(groupId == null){
                    callback.onMissing();
                    return;
                }
                callback.onFound(groupId);
            }

            public void onCancelled(DatabaseError databaseError) {
                callback.onMissing();
            }
        });
    }

    /**
     * Holds the group id, the pre-generated key and the caller's callback across the asynchronous
     * steps of createInvite.
     */
    static class InviteLookupCallback implements LookupCallback {
        final String groupId;
        final String newKey;
        final InviteCreateCallback callback;

        InviteLookupCallback(String groupId,String newKey,InviteCreateCallback callback){
            this.groupId = groupId;
            this.newKey = newKey;
            this.callback = callback;
        }

        public void onResult(String inviteKey) {
            if(inviteKey == null){
                storeInviteAndNotify(this.groupId,this.newKey,this.callback);
            }else{
                // drop the old link before writing a new one
                FirebaseRefs.inviteLinksRef.child(inviteKey).removeValue().addOnCompleteListener(new InviteSaveListener(this));
            }
        }

        /**
         * Fires after the old reverse entry is removed. Only a successful removal leads to the new
         * write; a failed delete leaves the stored entries as they were and reports onFailure.
         */
        class InviteSaveListener implements OnCompleteListener<Void>{
            final InviteLookupCallback outer;

            InviteSaveListener(InviteLookupCallback outer){
                this.outer = outer;
            }

            public void onComplete(Task<Void> task) {
                if(task.isSuccessful()){
                    storeInviteAndNotify(this.outer.groupId,this.outer.newKey,this.outer.callback);
                }else{
                    if(this.outer.callback != null){
                        this.outer.callback.onFailure();
                    }
                }
            }
        }

        public void onFailure() {
            if(this.callback != null) this.callback.onFailure();
        }

    }

    /**
     * Its callback is invoked without a null check, so a create chain that reaches a write needs a
     * non-null InviteCreateCallback.
     */
    static class InviteCreateListener implements OnCompleteListener<Void>{

        final String newKey;
        final String groupId;
        final InviteCreateCallback callback;

        InviteCreateListener(String newKey,String groupId,InviteCreateCallback callback){
            this.newKey = newKey;
            this.groupId = groupId;
            this.callback = callback;
        }

        /**
         * The key-side write starts once the group-side write succeeds; a failed write on either
         * side ends in onFailure.
         */
        public void onComplete(Task<Void> task) {
            if(!task.isSuccessful()){
                this.callback.onFailure();
                return;
            }

            FirebaseRefs.inviteLinksRef.child(this.newKey).setValue(this.groupId).addOnCompleteListener(new InviteCreateResultListener(this));
        }

        class InviteCreateResultListener implements OnCompleteListener<Void>{

            final InviteCreateListener outer;

            InviteCreateResultListener(InviteCreateListener inviteCreateListener){
                this.outer = inviteCreateListener;
            }

            /**
             * Caching happens only after both remote writes succeed. If the reverse write fails,
             * groupLinksRef already points to the new key, which then has no group entry.
             */
            public void onComplete(Task<Void> task){
                if(task.isSuccessful()){
                    InviteLinks.cacheInviteKey(this.outer.groupId,this.outer.newKey);
                    this.outer.callback.onResult(this.outer.newKey);
                }else{
                    this.outer.callback.onFailure();
                }
            }

        }
    }

    private static void cacheInvite(String groupId,String inviteKey) {
            RealmManager.getInstance().saveGroupLink(groupId,inviteKey);
    }

    private static void writeInviteLink(String groupId, String inviteKey, InviteCreateCallback callback) {
        FirebaseRefs.groupLinksRef.child(groupId).setValue(inviteKey)
                .addOnCompleteListener(new InviteCreateListener(inviteKey,groupId,callback));
    }

    public interface InviteCreateCallback{
        void onResult(String inviteKey);
        void onFailure();
    }

    /**
     * A null inviteKey in onResult means no link is stored for the group.
     */
    public interface LookupCallback{
        void onResult(String inviteKey);
        void onFailure();
    }

/**
 * Result of readInviteGroupId: a group id on success, onMissing otherwise.
 */
public interface GroupIdCallback{
    void onFound(String groupId);
    void onMissing();
}
}
