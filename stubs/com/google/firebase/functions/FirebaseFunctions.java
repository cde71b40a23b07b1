// Stand-in for Cloud Functions (com.google.firebase.functions): the callable functions the app
// names, run in this process over the database stand-in for the signed-in user. A user's plan is
// kept at subscriptions/<uid>; plans at playPlans; a group call's members at
// groupCalls/<groupId>/<callId>/users. verifyPlayPayment asks the Play Billing stand-in for the purchase token.
package com.google.firebase.functions;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() { return INSTANCE; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }

    static Object run(String name, Object data) throws FirebaseException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user the call fails here before any function runs, while Firebase
        // sends the call without auth and leaves the function to decide.
        if (user == null) throw new FirebaseException("UNAUTHENTICATED");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference subscriptionRef = db.getReference("subscriptions").child(user.getUid());
        DataSnapshot subscription = subscriptionRef.get().getResult();
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        long now = System.currentTimeMillis();
        Long validUntil = subscription.child("validUntil").getValue(Long.class);
        boolean active = validUntil != null && validUntil > now;
        switch (name) {
            case "getUserSubscription": {
                if (!subscription.exists()) return null;
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) subscription.getValue();
                m.put("isActive", active);
                return new Gson().toJson(m);
            }
            case "canJoinGroupCall": {
                Long max = subscription.child("maxGroupParticipants").getValue(Long.class);
                DataSnapshot users = db.getReference("groupCalls").child(String.valueOf(args.get("groupId")))
                        .child(String.valueOf(args.get("callId"))).child("users").get().getResult();
                return active && max != null && (users.hasChild(user.getUid()) || users.getChildrenCount() < max);
            }
            case "verifyPlayPayment": {
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                Object token = args.get("token");
                Purchase purchase = token == null ? null : BillingClient.findPurchase(token.toString());
                boolean known = purchase != null && purchase.getProducts().contains(args.get("productId"));
                result.put("pending", known && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);
                if (!known || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return result;
                // A token already applied is not applied again (the minutes used stay).
                result.put("success", token.equals(subscription.child("purchaseToken").getValue()));
                if ((Boolean) result.get("success")) return result;
                for (DataSnapshot plan : db.getReference("playPlans").get().getResult().getChildren()) {
                    if (!Objects.equals(args.get("productId"), plan.child("planId").getValue())) continue;
                    Map<String, Object> s = new HashMap<>();
                    for (String k : new String[]{"allowedMinutes", "allowedGroupMinutes", "maxGroupParticipants"})
                        s.put(k, Objects.requireNonNullElse(plan.child(k).getValue(), 0L));
                    s.put("planId", plan.child("planId").getValue());
                    s.put("planName", plan.child("name").getValue());
                    s.put("amountMicros", Objects.requireNonNullElse(plan.child("priceAmountMicros").getValue(), 0L));
                    s.put("purchaseToken", token);
                    s.put("subscribedAt", now);
                    s.put("validUntil", now + TimeUnit.DAYS.toMillis(30));
                    s.put("oneToOneUsage", 0L);
                    s.put("groupUsage", 0L);
                    subscriptionRef.setValue(s);
                    result.put("success", true);
                }
                return result;
            }
            default:
                // Firebase reports an unknown function as a FirebaseFunctionsException with code
                // NOT_FOUND, while here it is a plain FirebaseException whose message starts with
                // NOT_FOUND.
                throw new FirebaseException("NOT_FOUND: no function " + name);
        }
    }
}
