/*
 * Follows the per-member status values of one group in Firebase and, on each change, reports the
 * value and the most recently added member. Member statuses are kept in memberStates with an
 * insertion order. A non-zero value adds or refreshes a member at the top of that order, and 0
 * removes it. The child listener is attached in the constructor and stays until stopListening is
 * called.
 */
package app.chat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.observers.AppSession;
import xyz.garvira.vxm.model.realms.User;

public class MemberTracker {

    private List members;
    private String groupId;
    /**
     * Raw map from member uid to MemberState; the current user is never stored.
     */
    private HashMap memberStates;
    ChildEventListener groupChildListener;
    MemberListener callback;

    public MemberTracker(List members, String groupId,MemberListener callback){
        this.members = members;
        this.groupId = groupId;
        this.callback = callback;
        this.memberStates = new HashMap();

        this.groupChildListener = new ChildEventListener() {
            public void onChildMoved(DataSnapshot dataSnapshot, String prevKey){

            }

            public void onChildAdded(DataSnapshot dataSnapshot, String prevKey) {
                handleChildChange(dataSnapshot,callback, groupId);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            public void onChildChanged(DataSnapshot dataSnapshot, String prevKey) {
                handleChildChange(dataSnapshot,callback,groupId);
            }

            public void onCancelled(DatabaseError databaseError){

            }
        };
        FirebaseRefs.groupMemberStatusRef.child(groupId).addChildEventListener(this.groupChildListener);

    }


    /**
     * Returns one past the highest stored order, or 0 when empty; e.g. orders {0, 3} give 4.
     * Orders freed by removals are not reused, and re-putting an existing uid moves it to the top.
     */
    private int nextSlot() {
       if(memberStates.isEmpty())return 0;
       int topOrder = 0;
       Iterator it = this.memberStates.keySet().iterator();
       while(it.hasNext()) {
           String uid = (String)it.next();
           int memberOrder = ((MemberState)this.memberStates.get(uid)).order;
           if(memberOrder > topOrder) topOrder = memberOrder;
       }
       return topOrder + 1;
    }

    private User findLatestUser(){
        int maxOrder = 0;
        User latestUser = null;
        Iterator it = memberStates.keySet().iterator();
        while(it.hasNext()){
            String uid = (String) it.next();
            MemberState memberState = (MemberState) memberStates.get(uid);
            // A member is taken only when its order beats the current maximum, so the pick is the
            // highest-order member. With a single entry, that entry is taken even at order 0.
            if(!(memberState.order > maxOrder) && memberStates.size() != 1)continue;

                maxOrder = memberState.order;
                int memberIndex = UserLists.indexOfUid(uid, members);
                if(memberIndex != -1) latestUser = (User) members.get(memberIndex);


        }
        return latestUser;
    }

    private void handleChildChange(DataSnapshot dataSnapshot, MemberListener callback, String groupId) {
        if(dataSnapshot.getValue() == null) return;
        // Events for the current user are dropped before the value is read.
        if(dataSnapshot.getKey().equals(AppSession.getUid())) return;
        int memberGroupStatus = dataSnapshot.getValue(Integer.class);
        String memberUid = dataSnapshot.getKey();

        if(memberUid.equals(AppSession.getUid())) return;
        User lastMember;
        // a value of 0 removes the member from the tracked states
        if(memberGroupStatus == 0){
            this.memberStates.remove(memberUid);
            if(this.memberStates.isEmpty()){
                callback.onGroupEmpty(groupId);
                return;
            }
            // After a removal, the report carries the value stored for the newest remaining
            // member, not the 0 that arrived. e.g. removing c from {a: value 1, order 0; b: value
            // 2, order 1} reports 2 with b.
            lastMember = findLatestUser();
            if(lastMember == null) return;
            MemberState memberState = (MemberState) memberStates.get(lastMember.getUid());
            if(memberState == null) return;
            memberGroupStatus = memberState.value;

        }else{
            // Both added and changed children land here, so a status change also gives the member
            // a fresh top order.
            this.memberStates.put(memberUid, new MemberState(memberGroupStatus, nextSlot()));
            lastMember = findLatestUser();
        }

        callback.onMemberChanged(memberGroupStatus,groupId,lastMember);
    }

    public void stopListening(){

        // Detaches the same listener object from the same path it was attached to in the
        // constructor.
        FirebaseRefs.groupMemberStatusRef.child(this.groupId).removeEventListener(this.groupChildListener);
    }

    private class MemberState{
        public int value,order;
        public MemberState(int value,int order){
            this.value = value;
            this.order = order;

        }
    }

    public interface MemberListener{
        void onMemberChanged(int value, String groupId, User lastMember);
        void onGroupEmpty(String groupId);
    }

}
