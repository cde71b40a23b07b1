/*
 * Collects the fields of a chat action through a builder and flattens them into a
 * PersistableBundle with fixed string keys. Builder takes the required id in its constructor, and
 * its setters fill the optional fields. build hands the builder to the private constructor, which
 * copies each field through the Builder's package-level static getters. toBundle writes
 * action-type and id every time and the other values only when set. The group event is nested as
 * its own bundle under extra-group-event.
 */
package app.chat;

import android.os.PersistableBundle;

import xyz.garvira.vxm.model.realms.GroupEvent;

public class ActionPayload {

    private final String actionType;
    private final int stat;
    private final String myUid;
    private final GroupEvent groupEvent;
    private final String messageId;
    private final String chatId;
    private final String groupId;
    private final String id;

    /**
     * Nests the three event values as a separate bundle. It is called only when groupEvent is
     * non-null, because the event's getters are called on it directly.
     */
    private PersistableBundle eventBundle(GroupEvent event){
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString("extra-context-start", event.getContextStart());
        persistableBundle.putInt("extra-event-type", event.getEventType());
        persistableBundle.putString("extra-context-end", event.getContextEnd());
        return persistableBundle;
    }

    public PersistableBundle toBundle(){
        PersistableBundle persistableBundle = new PersistableBundle();
        // action-type and id are written even when null, so a reader always finds both keys.
        persistableBundle.putString("action-type", this.actionType);
        persistableBundle.putString("id", this.id);
        if(this.messageId != null)
            persistableBundle.putString("messageId",this.messageId);
        if(this.myUid != null)
            persistableBundle.putString("my_uid",this.myUid);
        // Zero doubles as "not set": a stat of 0, the Builder's default, leaves the stat key out,
        // so a reader can't tell an explicit 0 from no stat.
        if(this.stat != 0) 
            persistableBundle.putInt("stat",this.stat);
        
        if(this.groupId != null){
            persistableBundle.putString("extra-group-id",groupId);
        }

        if(this.groupEvent != null) {
            PersistableBundle groupEventBundle = eventBundle(this.groupEvent);
            persistableBundle.putPersistableBundle("extra-group-event",groupEventBundle);
        }
        if(this.chatId != null) persistableBundle.putString("extra-chat-id",this.chatId);
        return persistableBundle;
    }

    /**
     * Fields are final and copied once, so later setter calls on the same Builder don't change a
     * payload already built, and one Builder can build several payloads.
     */
    private ActionPayload(Builder builder){
        this.actionType = Builder.getActionType(builder);
        this.messageId = Builder.getMessageId(builder);
        this.myUid = Builder.getMyUid(builder);
        this.stat = Builder.getStat(builder);
        this.groupId = Builder.getGroupId(builder);
        this.groupEvent = Builder.getGroupEvent(builder);
        this.id = Builder.getId(builder);
        this.chatId = Builder.getChatId(builder);
    }

    public static class Builder {

        private String actionType,messageId,myUid,groupId,chatId,id;
        private int stat;
        private GroupEvent groupEvent;

        /**
         * id is the only value required up front; every other field stays null, or 0 for stat,
         * until its setter runs.
         */
        public Builder(String id){
            this.id = id;
        }

        public ActionPayload build(){
            return new ActionPayload(this);
        }

        /**
         * Read by the ActionPayload constructor; the getters below follow the same form.
         */
        static String getActionType(Builder builder) {
            return builder.actionType;
        }

        static String getChatId(Builder builder) {
            return builder.chatId;
        }

        static GroupEvent getGroupEvent(Builder builder) {
            return builder.groupEvent;
        }

        static String getGroupId(Builder builder) {
            return builder.groupId;
        }

        static String getId(Builder builder) {
            return builder.id;
        }

        static String getMessageId(Builder builder) {
            return builder.messageId;
        }

        static String getMyUid(Builder builder) {
            return builder.myUid;
        }

        static int getStat(Builder builder) {
            return builder.stat;
        }

        /**
         * Each setter returns this so calls chain, e.g. new
         * Builder(id).setActionType(t).setChatId(c).build().
         */
        public Builder setActionType(String actionType){
            this.actionType = actionType;
            return this;
        }


        public Builder setChatId(String chatId){
            this.chatId = chatId;
            return this;
        }

        public Builder setGroupEvent(GroupEvent groupEvent){
            this.groupEvent = groupEvent;
            return this;
        }

        public Builder setGroupId(String groupId){
            this.groupId = groupId;
            return this;
        }

        public Builder setMessageId(String messageId){
            this.messageId = messageId;
            return this;
        }

        public Builder setMyUid(String myUid){
            this.myUid = myUid;
            return this;
        }

        public Builder setStat(int stat){
            this.stat = stat;
            return this;
        }
    }

}
