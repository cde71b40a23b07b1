/*
 * Turns a live Realm query of one chat's messages into RecyclerView rows. refresh() walks the
 * messages and puts a Long timestamp row before the first message of each calendar day. A Realm
 * change listener, registered only while the adapter is attached, runs refresh() again. View types
 * pick a holder for each kind and direction of message. Binding gives each message holder the
 * shared listener, selection, progress and playback data, plus a RowOwner lifecycle. That
 * lifecycle ends when the row is rebound or recycled, so observers of the previous message stop.
 */
package ui.adapters;

import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.chat.PreferenceUtils;
import app.chat.holder.AudioMessageHolder;
import app.chat.holder.ContactMessageHolder;
import app.chat.holder.ContactViewHolder;
import app.chat.holder.DayViewHolder;
import app.chat.holder.EmptyMessageHolder;
import app.chat.holder.EmptyViewHolder;
import app.chat.holder.GroupEventViewHolder;
import app.chat.holder.ImageMessageViewHolder;
import app.chat.holder.ReceivedImageViewHolder;
import app.chat.holder.LocationViewHolder;
import app.chat.holder.MapLocationViewHolder;
import app.chat.holder.ReceivedStickerHolder;
import app.chat.holder.StickerViewHolder;
import app.chat.holder.TextMessageHolder;
import app.chat.holder.TextMessageViewHolder;
import app.chat.holder.UnsupportedMessageViewHolder;
import app.chat.holder.VideoMessageHolder;
import app.chat.holder.VideoMessageViewHolder;
import app.chat.holder.VoiceCircleViewHolder;
import app.chat.holder.VoiceMessageHolder;
import app.chat.holder.VoiceWaveViewHolder;
import app.chat.holder2.BaseMessageHolder;
import app.decrypt.MessengerUtils;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import listener.MediaListenerAware;
import listener.SeekListener;
import listeners.MessageActionListener;
import playback.ProgressState;
import types.MessageTypes;
import xyz.garvira.vxm.activities.main.messaging.ContactRowActions;
import xyz.garvira.vxm.R;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;

/**
 * The rows of one chat: its messages in time order, a day row before each new day. A message's
 * view type is its sent type times two, plus one when received; rows of other kinds are negative.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Negative values, so they stay apart from the view types made from message codes.
     */
    static final int DAY = -1, GROUP_EVENT = -2, HIDDEN = -3;

    private final RealmResults<Message> messages;
    private final User user;
    private final LifecycleOwner owner;
    private final MessageActionListener listener;
    /**
     * The current selection, passed to every message holder.
     */
    private final LiveData<List<Message>> selected;
    /**
     * Mixed rows: a Long for a day row, otherwise a Message. An index in this list is the adapter
     * position.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Any change to the query rebuilds every row.
     */
    private final RealmChangeListener<RealmResults<Message>> onChange = results -> refresh();
    /**
     * Null until setMediaLiveData is called; holders bound before then get null.
     */
    private LiveData<Map<String, Integer>> progress;
    private LiveData<Map<String, ProgressState>> playback;

    public MessageAdapter(RealmResults<Message> messages, User user, LifecycleOwner owner,
                          MessageActionListener listener, LiveData<List<Message>> selected) {
        this.messages = messages;
        this.user = user;
        this.owner = owner;
        this.listener = listener;
        this.selected = selected;
        // Rows exist before the adapter is attached, so the first layout already has them.
        refresh();
    }

    /** Builds the rows again from the chat's messages. */
    public void refresh() {
        rows.clear();
        // yyyyMMdd in the default time zone makes equal strings mean the same calendar day. For
        // example, messages at 23:50 and 00:10 fall on different days, so the second message gets
        // its own day row.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String lastDay = null;
        for (Message message : messages) {
            // The timestamp must be a decimal count of epoch milliseconds; Long.parseLong throws
            // otherwise.
            long time = Long.parseLong(message.getTimestamp());
            String thisDay = day.format(new Date(time));
            // The day row holds the time of that day's first message, which the day holder turns
            // into relative text.
            if (!thisDay.equals(lastDay)) rows.add(time);
            lastDay = thisDay;
            rows.add(message);
        }
        // Every row is redrawn, since no finer change is worked out.
        notifyDataSetChanged();
    }

    /**
     * What media rows observe, by message id: transfer progress in percent and audio playback. A
     * listener that is also a seek listener gets the audio rows' seeks.
     */
    public void setMediaLiveData(LiveData<Map<String, Integer>> progress, LiveData<Map<String, ProgressState>> playback) {
        this.progress = progress;
        this.playback = playback;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Listening only while attached keeps a detached adapter from rebuilding.
        messages.addChangeListener(onChange);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        messages.removeChangeListener(onChange);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /** The message of a row, null for a day row. */
    public Message getMessage(int position) {
        // Out-of-range positions also give null, just as day rows do.
        Object row = position >= 0 && position < rows.size() ? rows.get(position) : null;
        return row instanceof Message ? (Message) row : null;
    }

    public int getPosition(Message message) {
        // Uses indexOf, so the result is -1 when the message is not among the rows.
        return rows.indexOf(message);
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getMessage(position);
        if (message == null) return DAY;
        int type = message.getType();
        if (type == MessageTypes.GROUP_EVENT) return GROUP_EVENT;
        // the key of a file sent encrypted travels as a text of its own
        String content = message.getContent();
        // Example: a received text of type 3 whose content starts with the tag gets HIDDEN, and
        // with it an empty row.
        if (MessageTypes.toSentType(type) == 1 && content != null && content.startsWith(MessengerUtils.streamKeyTag)) return HIDDEN;
        // Example: received voice 12 maps to sent 11, which doubles to 22, plus 1 gives 23. Sent
        // contact 16 gives 32, so 33 is a received contact, not a sticker.
        return MessageTypes.toSentType(type) * 2 + (MessageTypes.isSentType(type) ? 0 : 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The cases are view types, not message codes: even values are sent, odd values are
        // received.
        switch (viewType) {
            case DAY:
                return new DayViewHolder(inflater.inflate(R.layout.row_day, parent, false));
            case GROUP_EVENT:
                return new GroupEventViewHolder(parent.getContext(), inflater.inflate(R.layout.row_group_event, parent, false));
            case HIDDEN:
                return new EmptyViewHolder(new View(parent.getContext()));
            case 2:
                return new TextMessageViewHolder(parent.getContext(), inflater.inflate(R.layout.row_sent_text, parent, false));
            case 3:
                return new TextMessageHolder(parent.getContext(), inflater.inflate(R.layout.row_received_text, parent, false));
            case 4:
                return new ImageMessageViewHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_image, false));
            case 5:
                return new ReceivedImageViewHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_image, true));
            case 10:
                return new VideoMessageViewHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_video, false));
            case 11:
                return new VideoMessageHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_video, true));
            case 18:
                return new AudioMessageHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_audio, false));
            case 19:
                return new VoiceWaveViewHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_audio, true));
            case 22:
                return new VoiceCircleViewHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_voice, false),
                        Objects.toString(PreferenceUtils.getSavedPhoto(), ""));
            case 23:
                return new VoiceMessageHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_voice, true));
            case 66:
                return new StickerViewHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_sent_sticker, false));
            case 67:
                return new ReceivedStickerHolder(parent.getContext(), mediaRow(inflater, parent, R.layout.row_received_sticker, true));
            case 32:
                ContactMessageHolder sentContact = new ContactMessageHolder(parent.getContext(), inflater.inflate(R.layout.row_sent_contact, parent, false));
                sentContact.setListener(new ContactRowActions(parent.getContext()));
                return sentContact;
            case 33:
                ContactViewHolder receivedContact = new ContactViewHolder(parent.getContext(), inflater.inflate(R.layout.row_received_contact, parent, false));
                receivedContact.setContactActions(new ContactRowActions(parent.getContext()));
                return receivedContact;
            case 36:
                return new MapLocationViewHolder(parent.getContext(), inflater.inflate(R.layout.row_sent_location, parent, false));
            case 37:
                return new LocationViewHolder(parent.getContext(), inflater.inflate(R.layout.row_received_location, parent, false));
        }
        // Known kinds without a row of their own show as a file: size and transfer button.
        boolean received = viewType % 2 == 1;
        if (!MessageTypes.isSentType(viewType / 2)) {
            return new UnsupportedMessageViewHolder(parent.getContext(), inflater.inflate(R.layout.row_unsupported, parent, false));
        }
        return received
                ? new app.chat.holder2.TextMessageHolder(parent.getContext(), inflater.inflate(R.layout.row_received_file, parent, false))
                : new EmptyMessageHolder(parent.getContext(), inflater.inflate(R.layout.row_sent_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // Holders are told apart by class; each kind reads the row object it expects, a Long or a
        // Message.
        if (holder instanceof DayViewHolder) {
            ((DayViewHolder) holder).getDayText().setText(DateUtils.getRelativeTimeSpanString((Long) row,
                    System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
        } else if (holder instanceof GroupEventViewHolder) {
            ((GroupEventViewHolder) holder).bindGroupEvent((Message) row, user);
        } else if (holder instanceof BaseMessageHolder) {
            BaseMessageHolder h = (BaseMessageHolder) holder;
            // The holder may still carry the lifecycle of a message it showed before; ending that
            // lifecycle first drops that message's observers.
            release(h);
            // A fresh owner for each bind, following the screen's lifecycle until it is released.
            h.setLifecycleOwner(new RowOwner(owner));
            h.setListener(listener);
            h.setListLiveData(selected);
            h.setProgressLiveData(progress);
            // Two interfaces with the same name, from different packages, are checked in this
            // order. Each gets the playback data, and gets the listener only when the listener is
            // also a seek listener; otherwise it gets null.
            if (holder instanceof callback.MediaListenerAware) {
                ((callback.MediaListenerAware) holder).setLiveData(playback);
                ((callback.MediaListenerAware) holder).setListener(listener instanceof callback.SeekListener ? (callback.SeekListener) listener : null);
            } else if (holder instanceof MediaListenerAware) {
                ((MediaListenerAware) holder).setLiveData((LiveData) playback);
                ((MediaListenerAware) holder).setSeekListener(listener instanceof SeekListener ? (SeekListener) listener : null);
            }
            // Bind runs last, after every data source is in place.
            h.bind((Message) row, user);
        }
    }

    /** A media row: sent ones sit at the end, received ones at the start in the received colour. */
    private static View mediaRow(LayoutInflater inflater, ViewGroup parent, int layout, boolean received) {
        View row = inflater.inflate(layout, parent, false);
        View bubble = row.findViewById(R.id.container);
        // Sent rows keep the layout's own placement and background.
        if (received) {
            ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity = Gravity.START;
            bubble.setBackgroundResource(R.color.received_bubble);
        }
        return row;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Recycled rows stop observing at once, rather than waiting for the next bind.
        if (holder instanceof BaseMessageHolder) release((BaseMessageHolder) holder);
    }

    /** Removes what the row observed for the message it showed. */
    private static void release(BaseMessageHolder holder) {
        // Only owners made by this adapter are ended; any other owner is just dropped.
        if (holder.getLifecycleOwner() instanceof RowOwner) ((RowOwner) holder.getLifecycleOwner()).end();
        holder.setLifecycleOwner(null);
    }

    /** A row's lifecycle: the screen's, until the row shows another message. */
    private static class RowOwner implements LifecycleOwner, LifecycleEventObserver {
        /**
         * Its own registry, fed with the screen's events, is the lifecycle that the row's
         * observers see.
         */
        private final LifecycleRegistry registry = new LifecycleRegistry(this);
        private final LifecycleOwner screen;

        RowOwner(LifecycleOwner screen) {
            this.screen = screen;
            // Adding the observer replays the screen's states so far, so the row starts in step
            // with the screen.
            screen.getLifecycle().addObserver(this);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            // Each screen event moves the row along with it, including ON_DESTROY when the screen
            // goes away.
            registry.handleLifecycleEvent(event);
        }

        void end() {
            screen.getLifecycle().removeObserver(this);
            // Moving to DESTROYED removes the LiveData observers tied to this owner. A registry
            // that is still INITIALIZED is left as it is.
            if (registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) registry.setCurrentState(Lifecycle.State.DESTROYED);
        }
    }
}
