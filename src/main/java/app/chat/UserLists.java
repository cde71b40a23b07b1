/*
 * List helpers for users. Lookups use List.indexOf with a probe User that holds only the uid, or a
 * scan that compares phone numbers. When the in-memory list lacks the user, they fall back to
 * RealmManager.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmResults;
import xyz.garvira.vxm.model.realms.User;

public abstract class UserLists {

    /**
     * Union minus intersection, compared by equals. For example, [a,b,c] and [b,d] give [a,c,d].
     * removeAll drops every copy, so an element found in both lists disappears even when it is
     * repeated.
     */
    public static List symmetricDifference(List listA, List listB) {

        List union = new ArrayList<>(listA);
        union.addAll(listB);

        List intersection = new ArrayList<>(listA);
        intersection.retainAll(listB);
        union.removeAll(intersection);

        return union;
    }

    public static int indexOfUid(String uid, List friends) {

        User user = new User();
        user.setUid(uid);

        return friends.indexOf(user);
    }

    public static User findUserByUid(String uid, List<User> results) {

        User user = new User();
        user.setUid(uid);

        // A miss in the list falls through to the database lookup; a hit runs indexOf twice to
        // fetch the match.
        if (results.indexOf(user) == -1) {

            return RealmManager.getInstance().getUser(uid);
        }

        else {

            return results.get(results.indexOf(user));
        }
    }

    public static User findUserByPhone(String phone, RealmResults<User> results) {

        for (User u : results) {
            // A null phone skips every element and goes straight to fetchUserByPhone.
            if (u != null && phone != null) {
                if (u.getPhone() != null && u.getPhone().equals(phone)) {

                    return u;
                }
            }
        }

        return RealmManager.getInstance().fetchUserByPhone(phone);

    }

}
