/*
 * Shows one chat's media messages in a swipeable pager over an immersive window and reports the
 * final page back to the caller for the shared-element return transition. The chat's user comes
 * from the "uid" extra, its media messages are queried twice from RealmManager, and the page for
 * the "messageId" extra is selected first; every page change then updates the toolbar with the
 * sender and time. FullscreenHelper hides the system bars, and its visibility callback slides the
 * app bar in or out, while the FullscreenControls methods let pager content drive it. Menu actions
 * delete the current message, open it in another app, or forward it by starting ForwardActivity in
 * picker mode and reading the chosen users back.
 */
package xyz.garvira.vxm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.ViewPager;

import animation.SmoothInterpolator;

import java.util.List;
import java.util.Map;

import app.chat.DateFormatter;
import app.chat.LinkIntents;
import app.chat.MessageFactory;
import app.chat.RealmManager;
import io.realm.RealmResults;
import nb.JobDispatcher;
import app.chat.UserLists;

import app.observers.AppSession;

import dialogs.ConfirmDialog;

import controls.FullscreenControls;

import fullscreen.FullscreenHelper;

import app.decrypt.MessengerUtils;

import ui.adapters.FullscreenPagerAdapter;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.main.messaging.ChatActivity;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.model.realms.Message;

public class FullscreenActivity extends AppCompatActivity implements FullscreenControls {

    User user;
    /**
     * Live Realm results; currentPosition indexes into them, and they shrink when a message is
     * deleted.
     */
    RealmResults<Message> messages;
    /**
     * A second query, used only to find the current message's index for comparison with the
     * caller's visible range.
     */
    List<Message> mediaMessages;
    Toolbar toolbar;
    /**
     * Page index into messages, updated by onPageSelected and read by every menu action.
     */
    int currentPosition = 0;
    private ViewPager viewPager;
    FullscreenPagerAdapter pagerAdapter;
    FullscreenHelper fullscreenHelper;
    private FrameLayout appbar;
    private LinearLayout appbarWrapper;
    private TextView toolbarName;
    private TextView timeText;
    /**
     * The page the viewer opened on, returned so the caller can tell whether the user swiped.
     */
    private int startPosition;
    /**
     * Together with lastVisiblePosition, this is the range of caller list positions that were on
     * screen at launch; both default to 0.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    /**
     * Set in finishAfterTransition so the shared-element mapping changes only on exit.
     */
    private boolean isReturning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logDebug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        initViews();
        MessengerUtils.applyScreenshotProtection(getWindow());
        // Postpones the shared-element enter transition; sharedElementCallback adjusts the mapping
        // on return.
        supportPostponeEnterTransition();
        setEnterSharedElementCallback(sharedElementCallback);
        firstVisiblePosition = getIntent().getIntExtra("extra_first_visible_item_position",0);
        lastVisiblePosition = getIntent().getIntExtra("extra_last_visible_item_position",0);

        setSupportActionBar(toolbar);

        // Status and navigation bars are hidden together, and a swipe reveals them transiently.
        fullscreenHelper = new FullscreenHelper(this, WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars(),
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, new FullscreenHelper.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean showing) {
                animateAppBar(showing);
            }
        });

        fullscreenHelper.hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String messageId = getIntent().getStringExtra("messageId");
        String uid = getIntent().getStringExtra("uid");
        // The "uid" extra must name a stored user, since getUid is called on the result straight
        // away.
        user = RealmManager.getInstance().getUser(uid); //load the user

        messages = RealmManager.getInstance().getMediaMessages(user.getUid());
        mediaMessages = RealmManager.getInstance().getMediaMessages(user.getUid());
        // findPosition falls back to 0 when the id is not found, which opens the first item.
        currentPosition = findPosition(messageId);
        startPosition = currentPosition;
        // The pager shows the chat's images and videos, the list the caller's positions index.
        pagerAdapter = new FullscreenPagerAdapter(getSupportFragmentManager(), this, messages, currentPosition);
        viewPager.setAdapter(pagerAdapter);
        // A media message deleted elsewhere (the gallery, the peer, a timer) leaves the pager too.
        messages.addChangeListener(results -> pagerAdapter.refresh());
        viewPager.setCurrentItem(currentPosition);
        // Requires at least one media message, because the current position is read immediately.
        updateHeader(messages.get(currentPosition));


        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
                updateHeader(messages.get(i));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the change listener registered in onCreate so Realm stops calling the pager
        // adapter after teardown.
        messages.removeAllChangeListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_img_activity,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.delete_item:
                confirmDelete();    break;
            case R.id.forward_item:openForward(); break;
            case R.id.menu_item_share: shareCurrent(); break;
            // Home returns true at once; the other items fall through to super.
            case android.R.id.home:onBackPressed(); return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog's flag is passed straight to deleteMessage, and if the last media message goes,
     * the viewer closes.
     */
    private void confirmDelete(){
        ConfirmDialog dialog = new ConfirmDialog(this,true);
        dialog.setOnConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean shouldDeleteObject) {
                // The id and chat are read at the page current when the user confirms, not when
                // the dialog opened.
                String messageId = messages.get(currentPosition).getMessageId();
                String uid = messages.get(currentPosition).getChatId();
                RealmManager.getInstance().deleteMessage(uid,messageId,shouldDeleteObject);
                pagerAdapter.refresh();
                if(messages.isEmpty()){
                    finish();
                }
            }
        });
        dialog.show();
    }


    /**
     * The intent carries no action, so ForwardActivity runs in picker mode and returns the
     * selected users under "data" for request 145.
     */
    private void openForward(){
        Intent intent = new Intent(this, ForwardActivity.class);
        startActivityForResult(intent,145);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // One recipient: a forwarded copy is built and opened in ChatActivity under "message", and
        // the viewer closes; a null copy aborts. Several recipients: each non-null copy is queued
        // and the viewer stays open. An empty list is ignored.
        if(requestCode == 145){
            if(resultCode == RESULT_OK){
                List<User> users = data.getParcelableArrayListExtra("data");
                if(users.isEmpty())
                    return;

                Message message = messages.get(currentPosition);

                if(users.size() == 1){
                    Intent intent = new Intent(this,ChatActivity.class);
                    User user = users.get(0);
                    Message fwdMessage = MessageFactory.forwardMessage(message,user, AppSession.getUid());
                    if(fwdMessage == null)
                        return;
                    intent.putExtra("forwarded",true);
                    intent.putExtra("uid",user.getUid());
                    intent.putExtra("message",fwdMessage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    for(User user : users){
                        Message fwdMessage = MessageFactory.forwardMessage(message,user, AppSession.getUid());
                        if(fwdMessage != null){
                            JobDispatcher.sendNetworkRequest(this,
                                    fwdMessage.getMessageId(),fwdMessage.getChatId());
                        }
                    }
                    Toast.makeText(this,R.string.sending_messages,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void initViews(){
        toolbar = findViewById(R.id.toolbar);
        toolbarName = findViewById(R.id.toolbar_name);
        timeText = findViewById(R.id.toolbar_time);
        appbarWrapper = findViewById(R.id.appbar_wrapper);
        appbar = findViewById(R.id.appbar);

        viewPager = findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void showControls() {
        fullscreenHelper.show();
    }

    @Override
    public void hideControls() {
        fullscreenHelper.hide();
    }

    @Override
    public void toggle() {
        fullscreenHelper.toggle();
    }

    /**
     * Hiding fades the wrapper out and moves it up by the app bar's bottom edge so it slides off
     * the top; showing reverses both, over 400 ms.
     */
    private void animateAppBar(boolean visible) {
        if (visible) {
            appbarWrapper.animate()
                    .alpha(1.0f)
                    .translationY(0)
                    .setDuration(400)
                    .setInterpolator(new SmoothInterpolator())
                    .start();
        } else {
            appbarWrapper.animate().alpha(0.0f)
                    .translationY(-appbar.getBottom())
                    .setDuration(400)
                    .setInterpolator(new SmoothInterpolator())
                    .start();
        }
    }

    /**
     * Linear scan that returns the first match, or 0 when none matches.
     */
    private int findPosition(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message.getMessageId().equals(messageId)) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Your own uid gives the "you" string. In a group with loaded members, the sender's member
     * name is used. Otherwise, or when the sender is not among the members, the chat user's name
     * is used, so in a one-to-one chat any other sender shows the peer's name.
     */
    private String getSenderName(String senderUid) {

        if (senderUid.equals(AppSession.getUid())) {
            return getString(R.string.you);
        }

        if(user.isGroupBool() && user.getGroup() != null){
            User member = UserLists.findUserByUid(senderUid,user.getGroup().getMembers());
            if(member != null)
                return member.getProperUserName("b");

        }

        return user.getProperUserName("c");
    }

    private void updateHeader(Message message) {
        toolbarName.setText(getSenderName(message.getFromId()));
        // The timestamp is stored as a string and parsed as a long; a non-numeric value throws
        // NumberFormatException.
        timeText.setText(DateFormatter.formatTimestamp(Long.parseLong(message.getTimestamp())));
    }

    private void shareCurrent() {
        // Builds a view intent for the current message's local file through LinkIntents.
        String path = messages.get(currentPosition).getLocalPath();
        Intent intent = LinkIntents.buildViewIntent(path);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void finishAfterTransition() {
        // Set before super so the shared-element callback sees it during the exit mapping. The
        // extras let the caller scroll to the current item and match it by message id.
        isReturning = true;
        Intent data = new Intent();
        data.putExtra("extra_starting_item_position",startPosition);
        data.putExtra("extra_current_item_position", currentPosition);
        data.putExtra("current_message_id",messages.get(currentPosition).getMessageId());
        setResult(RESULT_OK, data);
        super.finishAfterTransition();
    }

    // On return, maps the shared element to the current page's image or drops it.
    private final SharedElementCallback sharedElementCallback = new SharedElementCallback() {

        // On return, an unchanged page keeps the default mapping. When the page moved, the current
        // message is found in mediaMessages, and if its index falls outside the caller's visible
        // range, no shared element is mapped: with a range of 3 to 8 and an index of 10, the exit
        // has no shared image. Otherwise the current image is mapped under its own transition
        // name.
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            if (isReturning) {
                ImageView sharedImage = (ImageView) pagerAdapter.getPrimaryView();
                if (sharedImage == null) {
                    names.clear();
                    sharedElements.clear();
                } else if (startPosition != currentPosition) {

                    int newMessageIndex = Message.indexOfMessage(messages.get(currentPosition).getMessageId(),mediaMessages);
                    names.clear();
                    sharedElements.clear();
                    if(newMessageIndex < firstVisiblePosition || newMessageIndex > lastVisiblePosition)
                        return;

                    names.add(ViewCompat.getTransitionName(sharedImage));
                    sharedElements.put(ViewCompat.getTransitionName(sharedImage), sharedImage);
                }
            }
        }
    };

    private static void logDebug(final String msg) {
    }

}
