/*
 * Lets the user pick one or more stored users and then either hands that selection back to the
 * caller or sends content that another app shared into this one. On create, the list is bound to
 * every user from RealmManager, and the send button stays hidden until the adapter's selection
 * callbacks reveal it. When the launching intent is ACTION_SEND or ACTION_SEND_MULTIPLE with a
 * MIME type, a tap on send goes through forwardSharedContent to a per-type method; otherwise the
 * selected users are returned as the "data" result. Each per-type method queues one message per
 * recipient through JobDispatcher when several users are picked, or opens ChatActivity for a
 * single recipient with the content in extras. Shared vCards take a detour through
 * SelectContactNumbersActivity and resume in onActivityResult.
 */
package xyz.garvira.vxm.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.activity.BaseActivity;

import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.chat.BuildUtils;
import app.chat.MessageFactory;
import app.chat.RealmManager;
import nb.JobDispatcher;
import app.chat.StringUtils;
import app.chat.UriListConverter;
import app.chat.UriPathResolver;

import ui.adapters.ForwardContactAdapter;

import app.decrypt.MessengerUtils;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.main.MainActivity;
import xyz.garvira.vxm.activities.main.messaging.ChatActivity;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.utils.ContactHelper;

import widgets.SelectionBar;

public class ForwardActivity extends BaseActivity{

    CoordinatorLayout rootView;
    private TextView selectedContactText;
    /**
     * Set through setSearchListener; it is told about query changes and search closing before the
     * list is rebuilt.
     */
    ForwardActivity.SearchListener searchListener;
    /**
     * Empty list created in initViews and handed to every ForwardContactAdapter built here; this
     * class only passes it along.
     */
    List contacts;
    /**
     * Every user from RealmManager, loaded in initViews; the adapter is rebuilt on it whenever the
     * search box is emptied or closed.
     */
    RealmResults allContacts;
    private FloatingActionButton sendButton;
    private SelectionBar selectionBar;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    ForwardContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        // Must run before setupRecycler, because it loads allContacts and creates contacts, and
        // the adapter constructor receives both.
        initViews();
        MessengerUtils.applyScreenshotProtection(getWindow());
        // Stays hidden until onUserSelected shows it on the first selection.
        sendButton.hide();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupRecycler();
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Share mode: with an empty selection the tap is ignored and the screen stays
                // open.
                if (isShareIntent()) {
                    if (adapter.getSelectedUsers().isEmpty())
                        return;

                    forwardSharedContent(adapter.getSelectedUsers());
                } else {
                    // Picker mode: with nothing selected, the result is set to cancelled but the
                    // activity stays open, so the user can still pick someone.
                    if (adapter.getSelectedUsers().isEmpty()) {
                        setResult(Activity.RESULT_CANCELED);
                        return;
                    }
                    Intent intent = new Intent();
                    // The cast relies on getSelectedUsers returning an ArrayList of Parcelable
                    // users; FullscreenActivity reads this list back under "data".
                    intent.putParcelableArrayListExtra("data",(ArrayList<? extends Parcelable>) adapter.getSelectedUsers());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

    }

    private void setupRecycler(){
         adapter = new ForwardContactAdapter(allContacts,contacts,true,
                this,null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    /**
     * True only for ACTION_SEND or ACTION_SEND_MULTIPLE with a non-null MIME type; a launch with
     * no action, such as the one from FullscreenActivity, is picker mode.
     */
    private boolean isShareIntent() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            return true;
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_forward, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchListener != null) {
                    searchListener.onQueryChanged(newText);
                }
                // A non-blank query builds a new adapter over RealmManager.searchUsers, while a
                // blank or whitespace-only query such as "  " restores the full list. Because each
                // change installs a new adapter instance, later reads of adapter.getSelectedUsers
                // go to the newest one.
                if (!newText.trim().isEmpty())
                    adapter = new ForwardContactAdapter(
                            RealmManager.getInstance().searchUsers(newText, true),
                            contacts, true, ForwardActivity.this, null);
                else
                    adapter = new ForwardContactAdapter(allContacts, contacts, true,
                            ForwardActivity.this, null);

                recyclerView.setAdapter(adapter);

                return false;
            }
        });

        // Closing search restores the unfiltered list; returning false lets SearchView clear and
        // collapse as usual.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (searchListener != null) searchListener.onSearchClosed();
                adapter = new ForwardContactAdapter(allContacts, contacts, true,
                        ForwardActivity.this, null);
                recyclerView.setAdapter(adapter);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow behaves like Back, and the item still falls through to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        setResult(Activity.RESULT_CANCELED);
        // Clears the selection held by whichever adapter is currently installed.
        adapter.clearSelections();
        super.onDestroy();
    }

    /**
     * Called from onActivityResult with the contacts chosen in SelectContactNumbersActivity.
     * Recipients are read from the adapter's selection. With several recipients, each user gets a
     * list built by the builder with argument 16 from the whole contact list, and every non-null
     * message is queued. With one recipient, ChatActivity opens with the list under "contactList"
     * and MIME "text/x-vcard".
     */
    private void forwardContacts(List contacts) {

        if(adapter.getSelectedUsers().size() > 1){
            for(User user : adapter.getSelectedUsers()){
                List<Message> messages = new MessageFactory.Builder(user,16)
                        .setContacts(contacts)
                        .buildList();
                if(messages != null){
                    for(Message message : messages){
                        if(message != null)
                            JobDispatcher.sendNetworkRequest(this,
                                    message.getMessageId(),message.getChatId());
                    }
                }
            }
            showSendingToast();
            finish();
        }else{
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putParcelableArrayListExtra("contactList",(ArrayList) contacts);
            intent.putExtra("uid",adapter.getSelectedUsers().get(0).getUid());
            intent.putExtra("mime_type","text/x-vcard");

            startChatActivity(intent);
            finish();
        }
    }

    /**
     * EXTRA_STREAM is first read as a list (a multiple share) and, if that is absent, as a single
     * Uri. With several recipients, each user and each URI gets its own message, so 3 users and 2
     * images queue up to 6 messages. A URI that getSharedPath rejects shows a file error for each
     * user, but the loop continues and the activity still finishes.
     */
    private void forwardStreamFiles(List<User> users){
        ArrayList imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Intent intent;

        if(imageUris != null) {
            if(users.size() > 1){
                for(User user : users){
                    for(Object imageUri: imageUris){
                        Uri uri = (Uri) imageUri;
                        String path = getSharedPath(uri);
                        if(path != null){
                            Message message = new MessageFactory.Builder(user,2)
                                    .setPath(path)
                                    .setCopyLocal(false)
                                    .build();
                            if(message != null)
                                JobDispatcher.sendNetworkRequest(this,
                                        message.getMessageId(),message.getChatId());
                        }else{
                            showFileError();
                        }
                    }
                }
            }else{
                // Depending on the build mode, toUriPaths either drops rejected URIs or leaves
                // null in their place; ChatActivity receives the result under "real-path-list".
                ArrayList paths = (ArrayList) toUriPaths(imageUris);
                User user = users.get(0);

                intent = new Intent(this, ChatActivity.class);
                intent.putExtra("real-path-list", paths);
                intent.putExtra("uid",user.getUid());
                intent.putExtra("mime_type","image/");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startChatActivity(intent);
            }
        }else {
            // Single-stream share: a rejected file shows the error and returns without finishing,
            // so the user stays on the picker.
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            String path = getSharedPath(uri);

            if (path != null) {
                if(users.size() > 1){
                    for(User user : users){
                        Message message = new MessageFactory
                                .Builder(user,2).setPath(path)
                                .setCopyLocal(false).build();
                        if(message != null)
                            JobDispatcher.sendNetworkRequest(this,
                                    message.getMessageId(),message.getChatId());
                    }
                }else{
                    User user = users.get(0);
                    intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("real-path", path);
                    intent.putExtra("uid",user.getUid());
                    intent.putExtra("mime_type","image/");
                    startChatActivity(intent);
                }
            }else {
                showFileError();
                return;
            }
        }
        // Reached on every branch except a rejected single file.
        finish();
    }

    /**
     * Recipients come from the adapter's selection rather than a parameter. Several users each get
     * a message built with argument 9, carrying the path and the file name from StringUtils; a
     * single user opens ChatActivity with MIME "audio/". A rejected file shows the error and keeps
     * the screen open.
     */
    private void forwardAudio() {
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String path = getSharedPath(uri);
        
        if(path != null){
            String fileName = StringUtils.getFileName(this,path);
            if(adapter.getSelectedUsers().size() > 1){
                for(User user : adapter.getSelectedUsers()){
                    Message message = new MessageFactory.Builder(user,9)
                            .setPath(path)
                            .setExtra(fileName)
                            .build();
                    
                    if(message != null)
                        JobDispatcher.sendNetworkRequest(this,
                                message.getMessageId(),message.getChatId());
                }
            }else{
                User user = adapter.getSelectedUsers().get(0);
                
                Intent intent = new Intent(this,ChatActivity.class);
                intent.putExtra("real-path",path);
                intent.putExtra("mime_type","audio/");
                intent.putExtra("uid",user.getUid());
                startChatActivity(intent);
            }
        }else {
            showFileError();
            return;
        }
        finish();
    }


    /**
     * Dispatches on the shared MIME type: "text/plain" must match exactly, while the others match
     * by prefix, so "image/jpeg" goes to forwardStreamFiles. A type that matches no branch, such
     * as "application/pdf", does nothing, and the screen stays open. For ACTION_SEND_MULTIPLE,
     * only image types are handled.
     */
    private void forwardSharedContent(List<User> users) {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if (type.equals("text/plain")) {
                forwardText(users);
            } else if (type.startsWith("image/")) {
                forwardStreamFiles(users);
            } else if (type.startsWith("video/")) {
                forwardVideo();
            } else if (type.startsWith("text/x-vcard")) {
                // The shared vCard file is parsed into contact groups so the user can choose
                // numbers; the choice comes back under request code 1478 in onActivityResult.
                Uri vcardUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                List contacts = ContactHelper.vcardsToContactGroups(ContactHelper.parseVcardFile(this,vcardUri));

                Intent contactIntent = new Intent(this,SelectContactNumbersActivity.class);
                contactIntent.putParcelableArrayListExtra("contactList",(ArrayList) contacts);
                startActivityForResult(contactIntent,1478);
            } else if(type.startsWith("audio/")) {
                forwardAudio();
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                forwardStreamFiles(adapter.getSelectedUsers());
            }
        }
    }

    /**
     * A share without EXTRA_TEXT returns without finishing. Several recipients each get a message
     * built with argument 1 and then see the sending toast; one recipient opens ChatActivity with
     * the text under "shared_text".
     */
    private void forwardText(List<User> users) {

        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text == null)
            return;

        Intent intent = null;
        if(users.size() > 1){
            for(User user : users){
                Message message = new MessageFactory.Builder(user,1)
                        .setText(text).build();
                if(message != null)
                    JobDispatcher.sendNetworkRequest(this,
                            message.getMessageId(),message.getChatId());
            }
            showSendingToast();
        }else{
           User user = users.get(0);
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("shared_text", text);
            intent.putExtra("uid",user.getUid());
            intent.putExtra("mime_type","text/plain");
            startChatActivity(intent);
        }

        finish();
    }

    /**
     * Several recipients each get a message built with argument 5, the path and this context; one
     * recipient opens ChatActivity with the path and MIME "video/". A rejected file shows the
     * error and keeps the picker open.
     */
    private void forwardVideo() {
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String path = getSharedPath(uri);

        if (path != null) {
            Intent intent;
            if(adapter.getSelectedUsers().size() >1){
                for(User user : adapter.getSelectedUsers()){
                    Message message = new MessageFactory.Builder(user,5).setContext(this)
                            .setPath(path).setCopyLocal(false).build();
                    if(message != null){
                        JobDispatcher.sendNetworkRequest(this,
                                message.getMessageId(),message.getChatId());
                    }
                }
                showSendingToast();
            }else{
                intent = new Intent(this, ChatActivity.class);
                User user = adapter.getSelectedUsers().get(0);
                intent.putExtra("real-path", path);
                intent.putExtra("mime_type","video/");
                intent.putExtra("uid",user.getUid());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startChatActivity(intent);
            }

        }else {
            showFileError();
            return;
        }

        finish();
    }

    private void showFileError() {
        Toast.makeText(this, R.string.could_not_get_this_file, Toast.LENGTH_SHORT).show();
    }

    // Resolves a shared URI; files inside this app's data directory are not shared.
    private String getSharedPath(Uri uri) {
        String path;
        String filePath;
        // In URI mode, the returned value is the URI string itself, and only file-scheme URIs are
        // checked against the data directory; content URIs pass unchecked. Otherwise
        // UriPathResolver resolves a filesystem path, which is both returned and checked, and a
        // null from the resolver comes back as null, which callers treat as a file error.
        if(BuildUtils.usesUriPaths()){
            path = uri.toString();
            filePath = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : null;
        }else{
            path = UriPathResolver.getPath(this,uri);
            filePath = path;
        }
        if(filePath != null && isInAppDataDir(filePath))
            return null;
        return path;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. Appending the separator keeps a sibling such as "/data/data/pkg2" from matching the
     * data directory "/data/data/pkg".
     */
    private boolean isInAppDataDir(String filePath) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be canonicalised, the file counts as inside the data directory
            // and is refused.
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1478 matches the request made in the vCard branch; a cancel shows a toast and closes the
        // whole forward screen.
        if(requestCode == 1478){
            if(resultCode == RESULT_OK){
                List contacts = data.getParcelableArrayListExtra("contactList");
                forwardContacts(contacts);
            }else{
                Toast.makeText(this,R.string.not_contact_selected,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    // Opens the chat with MainActivity below it in the back stack.
    private void startChatActivity(Intent intent) {
        TaskStackBuilder.create(this)
                .addNextIntent(new Intent(this, MainActivity.class))
                .addNextIntent(intent)
                .startActivities();
    }

    private void initViews(){
        toolbar = findViewById(R.id.toolbar_forward);
        recyclerView = findViewById(R.id.rv_forward);
        rootView = findViewById(R.id.root_view);
        selectedContactText = findViewById(R.id.tv_selected_contact);
        sendButton = findViewById(R.id.fab_send);
        // The selection bar sits on the root layout in the app's blue colour and is shown on the
        // first selection.
        selectionBar = new SelectionBar(rootView,getResources().getColor(R.color.blue));
        loadContacts();
        contacts = new ArrayList<>();
    }

    private void loadContacts(){
        allContacts = RealmManager.getInstance().getAllUsers();
    }

    @Override
    public boolean requiresLockscreen() {
        return false;
    }

    private void showSendingToast(){
        Toast.makeText(this, R.string.sending_messages, Toast.LENGTH_SHORT).show();

    }

    /**
     * URI mode drops rejected URIs and converts the rest to strings, so [ok, rejected] becomes a
     * one-element list. Path mode keeps one entry per URI, with null for a rejected file, so [ok,
     * rejected] becomes [path, null].
     */
    private List toUriPaths(ArrayList uris){
        if(BuildUtils.usesUriPaths() ){
            ArrayList sharedUris = new ArrayList();
            for(Object obj : uris){
                if(getSharedPath((Uri) obj) != null)
                    sharedUris.add(obj);
            }
            return UriListConverter.toStringList(sharedUris);
        }else{
            List list = new ArrayList();
            for(Object obj : uris){
                Uri uri = (Uri) obj;
                String path = getSharedPath(uri);
                list.add(path);
            }
            return list;
        }
    }

    /**
     * Clears the header text and hides the send button and selection bar; onUserSelected shows the
     * last two again.
     */
    public void onSelectionEmpty(){
        selectedContactText.setText("");
        sendButton.hide();
        selectionBar.hide();
    }

    public void setSearchListener(ForwardActivity.SearchListener listener){
        this.searchListener = listener;
    }

    public void onUserSelected(){
        // Showing only when the bar is hidden keeps later selections from running show again.
        if(!selectionBar.isShowing()){
            selectionBar.show();
            sendButton.show();
        }
    }

    public void onSelectionChanged(){
        // Users A and B first give "A , B , ", and trimSuffix drops the trailing " , " to leave "A
        // , B"; the same text goes to the header and the selection bar.
        String names = "";
        for(User user : adapter.getSelectedUsers()){
            names += user.getProperUserName("a") + " , ";
        }
        selectedContactText.setText(StringUtils.trimSuffix(names," , "));
        selectionBar.getTextView().setText(StringUtils.trimSuffix(names," , "));
    }

    /**
     * Set through setSearchListener. Both calls are skipped while no listener is set.
     */
    interface SearchListener{
        void onQueryChanged(String query);
        void onSearchClosed();
    }
}
