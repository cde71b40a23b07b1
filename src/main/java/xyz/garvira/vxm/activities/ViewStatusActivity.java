/*
 * Plays one person's statuses in sequence as timed stories and lets the viewer reply to the status
 * on screen with text, voice, media, files, contacts or a location. onCreate loads the statuses
 * from RealmManager, either the single status named by an id extra or the contact's filtered list,
 * then wires the views and starts the progress bar at index 0. After that, the progress view's
 * onNext and onPrev callbacks move currentIndex and call showStatus, which renders the status by
 * type and records that it was seen. Image loads, video preparation, downloads and seen-by updates
 * all arrive later and check currentIndex before touching the screen. The state of the two bottom
 * sheets decides whether touches and pull gestures pause, resume or close the story.
 */
package xyz.garvira.vxm.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.view.AXEmojiTextView;
import com.aghajari.emojiview.view.AXEmojiPopup;
import com.aghajari.emojiview.view.AXEmojiView;
import com.devlomi.record_view.RecordView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.bumptech.glide.load.engine.GlideException;

import de.hdodenhof.circleimageview.CircleImageView;

import app.activity.BaseActivity;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.shts.android.storiesprogressview.StoriesProgressView;

import kotlin.Pair;

import chat.AudioSources;
import app.chat.BuildUtils;
import app.chat.DateFormatter;
import app.chat.DensityHelper;
import chat.FileTypes;
import app.chat.FirebaseRefs;
import app.chat.FontUtils;
import app.chat.MediaStorage;
import app.chat.MessageFactory;
import app.chat.PreferenceUtils;
import app.chat.RealmManager;
import nb.JobDispatcher;
import app.chat.StatusTextMapper;
import app.chat.StringUtils;
import app.chat.BitmapUtils;
import app.chat.UriListConverter;
import app.chat.UriPathResolver;

import ooo.oxo.library.widget.PullBackLayout;

import adapters.SeenByAdapter;
import adapters.SeenByListener;

import keyboard.KeyboardHeightObserver;
import keyboard.KeyboardUtils;
import keyboard.KeyboardVisibility;
import keyboard.KeyboardHeightProvider;

import media.ExtensionResolver;

import screen.ScreenHelper;

import stickers.StickerLoader;

import app.observers.AppSession;
import store.StoryStore;

import window.WindowUtils;

import omrecorder.Recorder;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.activities.main.messaging.ChatActivity;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.Status;
import xyz.garvira.vxm.model.realms.TextStatus;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.placespicker.Place;
import xyz.garvira.vxm.placespicker.PlacesPickerActivity;
import xyz.garvira.vxm.utils.ContactHelper;
import xyz.garvira.vxm.utils.MyApp;
import xyz.garvira.vxm.views.AnimButton;
import xyz.garvira.vxm.views.AttachmentView;

/**
 * Also acts as the story listener, pull-back callback, seen-by time source and keyboard height
 * observer, so the progress view, the pull layout, the seen-by adapter and the keyboard height
 * provider all call back into this one instance.
 */
public class ViewStatusActivity
    extends BaseActivity
    implements StoriesProgressView.StoriesListener, PullBackLayout.Callback, SeenByListener, KeyboardHeightObserver {

  /**
   * A fraction of the root height in the pull-back callbacks. With a 2000 px root, a pull of
   * 400 px (0.2) or more closes the screen.
   */
  private static final double PULL_CLOSE_THRESHOLD = 0.2;

  /**
   * Owner of the statuses shown. onCreate reads it from preferences when contactUid is the session
   * uid, and from Realm otherwise. It also serves as the author argument of every reply built by
   * MessageFactory.
   */
  User user;
  /**
   * Realm results indexed by currentIndex. When an id extra is present it holds only the matching
   * status, so prev and next have nothing to move to.
   */
  RealmResults<Status> statuses;
  /**
   * Users whose ids appear in the current status's seen-by list. showStatus replaces it on every
   * status change, and the seen-by adapter is rebuilt from it.
   */
  RealmResults seenBy;
  /**
   * Only onNext and onPrev change it, and both bounds-check first, so it stays within statuses.
   * Asynchronous callbacks still pass it through isIndexValid before use.
   */
  private int currentIndex = 0;
  /**
   * Taken from the "uid" intent extra. onCreate calls equals on it, so the extra must be present
   * even when a status id is also given. It is used again when marking statuses seen and when
   * sending typing state.
   */
  String contactUid;
  /**
   * Optional "extra-status-id" extra; when it is non-null, only that one status is loaded.
   */
  String statusId;

  /**
   * Segmented progress bar. Its durations come from buildStoryDurations, and a segment is started
   * only once the status content is ready to show.
   */
  StoriesProgressView progressView;
  private ImageView statusImage;
  private VideoView videoView;
  private CircleImageView profileImage;
  private TextView usernameText;
  private TextView statusTimeText;
  private ImageButton backButton;
  private ProgressBar progressBar;
  private TextView statusText;

  private ConstraintLayout rootLayout;
  private CoordinatorLayout rootCoordinator;

  /**
   * Both behaviors are assigned in setupBottomSheets. The touch and pull handlers read their
   * state, so those handlers depend on that setup having run.
   */
  BottomSheetBehavior seenBySheetBehavior;
  BottomSheetBehavior replySheetBehavior;
  private RecyclerView seenByList;
  private TextView seenCountText;
  private ImageView arrowUp;
  private LinearLayout seenBySheet;
  private LinearLayout replySheet;

  private FrameLayout quotedMessageFrame;
  private View quotedColor;
  private AXEmojiTextView quotedNameText;
  private AXEmojiTextView quotedTextView;
  private ImageView quotedThumb;
  private ImageView cancelQuotedImage;
  private ImageView replyArrowUp;
  private View replyDimView;

  private LinearLayout typingLayout;
  private com.aghajari.emojiview.view.AXEmojiEditText messageInput;

  private AXEmojiPopup emojiPopup;

  private ImageView attachmentImage;
  private ImageView cameraButton;
  private ImageView emojiButton;
  private AttachmentView attachmentView;

  /**
   * Built anew for each recording in prepareCaptureFiles; its delayed start is posted on
   * recordStartHandler.
   */
  Recorder recorder;
  /** Holds the delayed start of a recording, so a recording let go before it starts never starts. */
  private final Handler recordStartHandler = new Handler();
  private RecordView recordView;
  private AnimButton recordButton;
  /**
   * WAV file of the recording in progress. finishRecording deletes it on cancel or sends its path
   * as a voice reply.
   */
  File audioFile;

  private SeenByAdapter seenByAdapter;

  private View.OnTouchListener touchListener;

  /**
   * Applies the low-profile and hidden-navigation system UI flags. It is reapplied on every
   * keyboard visibility change.
   */
  ScreenHelper keyboardHelper;
  /**
   * Stays null when onCreate returns early for a missing status. onDestroy uses that null to skip
   * tearing down views that were never set up.
   */
  KeyboardHeightProvider keyboardHeightProvider;

  /**
   * Created once in setupMediaPlayer, attached to the VideoView by playVideo, and detached on
   * onNext, onPrev and onDestroy so a stale video cannot start a new segment.
   */
  MediaPlayer.OnPreparedListener preparedListener;
  MediaPlayer.OnErrorListener errorListener;

  /**
   * Handles the network side of statuses: reporting a view, streaming seen-by lists, per-user seen
   * times and downloading video content.
   */
  private StoryStore storyStore = new StoryStore();
  /**
   * Presses longer than this many milliseconds count as holds, not taps; see resumeStory.
   */
  private static final long TAP_TIMEOUT = 500;

  /**
   * Height of the typing row, added to the keyboard height when the reply sheet is lifted above
   * the keyboard.
   */
  private int typingRowHeight = 0;

  // Formatted duration of the last recording
  String recordDuration = "";
  // Timestamp when user pressed down on story (for tap detection)
  long pressStartMs = 0;
  /**
   * A press lasting 600 ms exceeds the 500 ms default, so resumeStory returns true and the touch
   * is consumed rather than treated as a tap.
   */
  long tapTimeoutMs = TAP_TIMEOUT;

  /**
   * The touch listener is built here so it already exists when setupNavigation attaches it to both
   * tap zones.
   */
  public ViewStatusActivity() {
    touchListener =
        (v, event) -> onStoryTouch(v, event);
  }

  /**
   * Last progress passed to onPull. onPullCancel reads it to decide whether to snap the layout
   * back.
   */
  float pullProgress = 0.0f;
  /**
   * Set once a pull crosses the close threshold so later onPull calls do not restart the
   * animations. onPullStart clears it.
   */
  boolean finishing = false;

  /**
   * Statuses must be loaded before initializeViews, because that method sizes the progress bar
   * from statuses.size(). The bottom sheets must exist before the first touch or pull, since those
   * handlers read the sheet states.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The window and system UI flags are set before setContentView inflates the layout.
    WindowUtils.setupWindow(getWindow());
    keyboardHelper = new ScreenHelper(this, View.SYSTEM_UI_FLAG_LOW_PROFILE, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    keyboardHelper.apply();
    setContentView(R.layout.activity_view_status);

    // Both extras are read before any view lookup because the early-exit path below must finish
    // before views are touched.
    contactUid = getIntent().getStringExtra("uid");
    statusId = getIntent().getStringExtra("extra-status-id");

    // A missing status shows a toast and returns at once, which leaves keyboardHeightProvider null
    // for onDestroy.
    if (statusId != null) {
      statuses = RealmManager.getInstance().getStatusesById(statusId);
      if (statuses.isEmpty()) {
        Toast.makeText(this, R.string.status_not_exists, Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
    } else {
      // Without a status id, every filtered status of the contact is shown in the order
      // RealmManager returns them.
      statuses = RealmManager.getInstance().getUserStatuses(contactUid).getFilteredStatuses();
    }

    // Load the user whose statuses are shown
    if (contactUid.equals(AppSession.getUid())) {
      user = PreferenceUtils.getCurrentUser();
    } else {
      user = RealmManager.getInstance().getUser(contactUid);
    }

    // Now it's safe to call functions that use 'user'
    initializeViews();

    // The quoted frame is always visible in the reply sheet and styled with the sent-message
    // colours.
    quotedMessageFrame.setVisibility(View.VISIBLE);
    applyQuotedColors();

    // Replaces the plain count set in initializeViews with per-status durations, and registers
    // this activity for next, previous and complete events.
    progressView.setStoriesCountWithDurations(buildStoryDurations());
    progressView.setStoriesListener(this);

    setupMediaPlayer();

    // currentIndex is still 0 here, so the first status is shown and its segment is started.
    if (statuses.size() > 0) {
      showStatus(statuses.get(0));
      progressView.startStories(currentIndex);
    } else {
      // finish() only schedules the close, so the rest of onCreate still runs after it.
      finish();
    }

    setupNavigation();

    backButton.setOnClickListener(v -> finish());

    // Pull gestures on this layout report to onPullStart, onPull and onPullCancel below.
    PullBackLayout pullBackLayout = findViewById(R.id.pull);
    pullBackLayout.setCallback(this);

    showUser(user);

    // Creates the behaviors that the touch and pull handlers query.
    setupBottomSheets();

    // Show quoted reply preview of the current status
    showQuotedMessage();

    attachmentImage.setOnClickListener(
        v -> {
          attachmentView.open(v);
          KeyboardUtils.hide(this, messageInput);
        });

    // Hide the emoji popup and the attachment panel when the input is clicked
    messageInput.setOnClickListener(
        v -> {
          emojiPopup.dismiss();
          if (attachmentView.isOpen()) {
            attachmentView.close(attachmentImage);
          }
        });

    // Routes clicks on attachment panel items to onAttachmentClicked.
    setupAttachments();

    cameraButton.setOnClickListener(this::onCameraClick);

    emojiButton.setOnClickListener(this::onEmojiClick);

    // Connects the record button both to sending typed text and to voice recording.
    setupRecordView();

    // Attachment — shows attachment panel and hides keyboard
    attachmentImage.setOnClickListener(this::onAttachClick);

    // Switches the record button between send and record according to whether the input holds
    // text.
    setupTextWatcher();

    setupKeyboardHeightProvider();

    // The owner of the statuses sees the seen-by sheet; anyone else sees the reply sheet. Only one
    // of the two is made visible.
    if (user.getUid().equals(AppSession.getUid())) {
      seenBySheet.setVisibility(View.VISIBLE);
    } else {
      replySheet.setVisibility(View.VISIBLE);
    }

    // Captures the typing row height after the first layout, for onKeyboardHeightChanged.
    setupHeightListener();
  }

  /**
   * On a tap zone, ACTION_UP returns resumeStory's result; true consumes the event, so the zone's
   * click listener fires only for short presses. With a 300 ms press, false is returned and the
   * click skips or reverses; with an 800 ms press, true is returned and the story simply resumes.
   */
  private boolean onStoryTouch(View v, MotionEvent event) {
    int actionType = event.getAction();
    if (actionType == MotionEvent.ACTION_UP) {
      // An expanded sheet keeps the story paused.
      if (isSeenBySheetExpanded() || isReplySheetExpanded()) return false;
      return resumeStory();
    } else if (actionType == MotionEvent.ACTION_DOWN) {
      if (!isSeenBySheetExpanded() && !isReplySheetExpanded()) {
        pauseStory();
      }
      return false;
    }
    return false;
  }

  // ── Attachment / Emoji / Camera / Record / Attach listeners ───

  private void onCameraClick(View v) {
    startCamera();
  }

  private void onEmojiClick(View v) {
    emojiPopup.toggle();
  }

  private void onAttachClick(View v) {
    attachmentView.open(v);
    KeyboardUtils.hide(this, messageInput);
  }

  /**
   * Maps each attachment panel id to its picker. An id not listed here does nothing.
   */
  private void onAttachmentClicked(int attachmentId) {
    switch (attachmentId) {
      case R.id.attachment_audio:
        openAudioPicker();
        break;
      case R.id.attachment_camera:
        startCamera();
        break;
      case R.id.attachment_contact:
        openContactPicker();
        break;
      case R.id.attachment_document:
        openFilePicker();
        break;
      case R.id.attachment_gallery:
        openMediaPicker();
        break;
      case R.id.attachment_location:
        openLocationPicker();
        break;
    }
  }

  // ── Keyboard changed ─────────────────────────────────────────────────────

  private void onKeyboardChanged(boolean keyboardOpen) {
    keyboardHelper.apply();
  }

  // ── Show status ──────────────────────────────────────────────────────────

  private void showStatus(Status status) {
    showTimestamp(status.getTimestamp());
    progressView.setCurrent(currentIndex);
    videoView.setVisibility(View.GONE);
    statusImage.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    statusImage.setVisibility(View.VISIBLE);
    statusText.setVisibility(View.GONE);
    rootLayout.setBackgroundColor(Color.BLACK);

    // Show the thumbnail while the full image/video loads.
    if (status.getType() == 1 || status.getType() == 2) {
      statusImage.setImageBitmap(
          BitmapUtils.blur(this, BitmapUtils.fromBase64(status.getThumbImg())));
    }

    // Type 1 loads an image, type 2 plays a video (downloading it first if needed), and type 3
    // renders text on a coloured background.
    if (status.getType() == 1) {
      showImageStatus(status);
    } else if (status.getType() == 2) {
      showMediaStatus(status);
    } else if (status.getType() == 3) {
      progressBar.setVisibility(View.GONE);
      statusText.setVisibility(View.VISIBLE);
      videoView.setVisibility(View.GONE);
      statusImage.setVisibility(View.GONE);
      showTextStatus(status.getTextStatus());
    }

    // The count shown first comes from local Realm users; onSeenByLoaded replaces it once remote
    // data arrives.
    seenBy = RealmManager.getInstance().getUsers(status.getSeenBy());
    seenCountText.setText(seenBy.size() + "");
    showSeenBy(status);

    // Marks this status seen locally. When it matches the status returned by statuses.last(), every
    // status of contactUid is marked seen as well.
    if (!status.isSeen()) {
      RealmManager.getInstance().setStatusSeen(status.getStatusId());
      if (status.getStatusId().equals(statuses.last().getStatusId())) {
        RealmManager.getInstance().setAllStatusesSeen(contactUid);
      }
    }

    // A view is reported only for another user's status and only while isSeenCountSent is false.
    // Both completion and errors are ignored.
    if (!status.getUserId().equals(AppSession.getUid()) && !status.isSeenCountSent()) {
      getDisposables()
          .add(storyStore.markStatusSeen(contactUid, status.getStatusId())
              .subscribe(ViewStatusActivity::ignoreCompletion, ViewStatusActivity::ignoreStatusError));
    }
  }

  /**
   * Uses the local file when a local path is present, otherwise the remote content string. The
   * listener returns false in both callbacks, so Glide still performs its own handling and sets
   * the drawable into statusImage.
   */
  private void showImageStatus(Status status) {
    String path =
        (status.getLocalPath() == null) ? status.getContent() : status.getLocalPath();
    com.bumptech.glide.Glide.with(this)
        .load(path)
        .listener(new com.bumptech.glide.request.RequestListener() {
              @Override
              public boolean onLoadFailed(GlideException e, Object model,
                  com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                return false;
              }

              @Override
              public boolean onResourceReady(Object resource, Object model,
                  com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource,
                  boolean isFirstResource) {
                return onImageReady((Drawable) resource, model, target, dataSource,
                    isFirstResource);
              }

              public boolean onImageReady(Drawable resource, Object model,
                  com.bumptech.glide.request.target.Target target,
                  com.bumptech.glide.load.DataSource dataSource,
                  boolean isFirstResource) {
                // The load may finish after the index has moved; an out-of-range index skips
                // starting the segment.
                if (!isIndexValid(currentIndex)) return false;
                progressBar.setVisibility(View.GONE);
                progressView.start(currentIndex);
                statusImage.setImageDrawable(resource);
                return false;
              }
            })
        .into(statusImage);
  }

  /**
   * Color.parseColor throws on a malformed colour string, and any exception here falls back to a
   * black background. A font is applied only when FontUtils finds a matching asset under fonts/.
   */
  private void showTextStatus(TextStatus textStatus) {
    try {
      String color = textStatus.getBackgroundColor();
      rootLayout.setBackgroundColor(Color.parseColor(color));
      String font = textStatus.getFontName();
      if (FontUtils.hasFontAsset(font)) {
        statusText.setTypeface(
            Typeface.createFromAsset(getAssets(), "fonts/" + font));
      }
      statusText.setText(textStatus.getText());
      progressView.start(currentIndex);
    } catch (Exception e) {
      rootLayout.setBackgroundColor(Color.BLACK);
    }
  }

  /**
   * Downloads when there is no local path or the file is gone; otherwise it plays the stored file
   * directly.
   */
  private void showMediaStatus(Status status) {
    if (status.getLocalPath() == null
        || !MediaStorage.fileExists(status.getLocalPath())) {
      downloadStatus(status);
    } else {
      playVideo(status.getLocalPath());
    }
  }

  // ── Story pause / resume ──────────────────────────────────────────────────

  private void pauseStory() {
    pressStartMs = System.currentTimeMillis();
    progressView.pause();
    if (statuses.get(currentIndex).getType() == 2 && videoView.isPlaying()) {
      videoView.pause();
    }
  }

  // ── Attachment pickers ────────────────────────────────────────────────────

  private void openContactPicker() {
    // Request code 5491 leads, in onActivityResult, to a second screen for choosing numbers, whose
    // result arrives under 5517.
    new com.wafflecopter.multicontactpicker.MultiContactPicker.Builder(this)
        .bubbleColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary))
        .handleColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary))
        .showPickerForResult(5491);
  }

  /**
   * Picks a single file. Its size is truncated to whole kilobytes, so 2,500,000 bytes gives 2441
   * KB, which is compared with ChatActivity.MAX_FILE_SIZE_KB; size is checked before the MIME
   * type.
   */
  private void openFilePicker() {
    com.codekidlabs.storagechooser.StorageChooser filePickerDialog =
        new com.codekidlabs.storagechooser.StorageChooser.Builder()
            .withActivity(this)
            .withFragmentManager(getFragmentManager())
            .withMemoryBar(true)
            .setType("file")
            .disableMultiSelect()
            .build();
    filePickerDialog.show();
    filePickerDialog.setOnSelectListener(
        new com.codekidlabs.storagechooser.StorageChooser.OnSelectListener() {
          @Override
          public void onSelect(String path) {
            int sizeKb =
                Integer.parseInt(String.valueOf(new File(path).length() / 1024L));
            String mimeType = StringUtils.getMimeType(path);

            if (sizeKb > ChatActivity.MAX_FILE_SIZE_KB) {
              Toast.makeText(
                      ViewStatusActivity.this,
                      R.string.file_is_too_big,
                      Toast.LENGTH_SHORT)
                  .show();
            } else if (FileTypes.isSupported(mimeType)) {
              sendFile(path);
            } else {
              Toast.makeText(
                      ViewStatusActivity.this,
                      R.string.type_not_supported,
                      Toast.LENGTH_SHORT)
                  .show();
            }
          }
        });
  }

  private void openMediaPicker() {
    // Allows one image or video. The result comes back under request code 4815.
    com.zhihu.matisse.Matisse.from(this)
        .choose(
            com.zhihu.matisse.MimeType.of(
                com.zhihu.matisse.MimeType.MP4,
                com.zhihu.matisse.MimeType.THREEGPP,
                com.zhihu.matisse.MimeType.THREEGPP2,
                com.zhihu.matisse.MimeType.JPEG,
                com.zhihu.matisse.MimeType.BMP,
                com.zhihu.matisse.MimeType.PNG,
                com.zhihu.matisse.MimeType.GIF))
        .countable(true)
        .maxSelectable(1)
        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        .thumbnailScale(0.85f)
        .imageEngine(new com.zhihu.matisse.engine.impl.GlideEngine())
        .forResult(4815);
  }

  /**
   * The chosen Place returns under request code 7125.
   */
  private void openLocationPicker() {
    startActivityForResult(
        new Intent(this, PlacesPickerActivity.class), 7125);
  }

  /**
   * Picks from the device's external audio store; the result returns under request code 159.
   */
  private void openAudioPicker() {
    startActivityForResult(
        new Intent(
            Intent.ACTION_PICK,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
        159);
  }

  /**
   * Listeners are attached after the URI is set. onPrepared then hides the thumbnail, starts the
   * segment and starts playback.
   */
  private void playVideo(String localPath) {
    videoView.requestFocus();
    videoView.setVideoURI(Uri.parse(localPath));
    videoView.setVisibility(View.VISIBLE);
    videoView.setOnPreparedListener(preparedListener);
    videoView.setOnErrorListener(errorListener);
  }

  // ── Input focus ──────────────────────────────────────────────────────────

  private void focusMessageInput() {
    new Handler().postDelayed(
        new Runnable() {
          @Override
          public void run() {
            messageInput.requestFocus();
          }
        }, 100);
  }

  // ── Story resume ──────────────────────────────────────────────────────────

  private boolean resumeStory() {
    long pressEndMs = System.currentTimeMillis();
    if (statuses.get(currentIndex).getType() == 2 && !videoView.isPlaying()) {
      videoView.start();
    }
    progressView.resume();
    // Returns true when the press lasted longer than the tap timeout.
    return tapTimeoutMs < (pressEndMs - pressStartMs);
  }

  // ── Send methods ─────────────────────────────────────────────────────────

  private void sendMessage(String text) {
    logDebug("sendMessage " + text);
    if (text.trim().isEmpty()) {
      return;
    }
    int messageLength = text.getBytes().length;
    if (messageLength > FirebaseRefs.MAX_MESSAGE_BYTES) {
      Toast.makeText(this, R.string.message_is_too_long, Toast.LENGTH_SHORT).show();
      return;
    }

    emojiPopup.dismiss();

    // Every reply builder in this class attaches the current status as its quoted message through
    // createQuotedMessage.
    Message message =
        new MessageFactory.Builder(user, 1).setQuotedMessage(createQuotedMessage()).setText(text).build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      messageInput.setText("");
      onMessageSent();
    }
  }

  /**
   * Builds the quoted message for the status currently shown, or null if there is none.
   */
  private Message createQuotedMessage() {
    if (!isIndexValid(currentIndex)) {
      return null;
    }
    Status status = statuses.get(currentIndex);
    return Status.statusToMessage(status, contactUid);
  }

  /**
   * Same flow as the other senders: build, queue through JobDispatcher by message and chat id,
   * then onMessageSent. A null message sends nothing and shows nothing.
   */
  private void sendFile(String path) {
    logDebug("sendFile -> " + path);
    Message message =
        new MessageFactory.Builder(user, 13).setQuotedMessage(createQuotedMessage()).setPath(path).build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  private void sendImage(String imagePath, boolean isNewPhoto) {
    logDebug("sendimage b " + imagePath);
    Message message =
        new MessageFactory.Builder(user, 2)
            .setQuotedMessage(createQuotedMessage())
            .setPath(imagePath)
            .setNewPhoto(isNewPhoto)
            .build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  /**
   * Builds one message per path but calls onMessageSent once after the loop, even if every build
   * returned null.
   */
  private void sendImages(List<String> paths) {
    logDebug("sendImage multiple");
    for (String path : paths) {
      Message message =
          new MessageFactory.Builder(user, 2)
              .setQuotedMessage(createQuotedMessage())
              .setPath(path)
              .setNewPhoto(false)
              .build();
      if (message != null) {
        JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      }
    }
    onMessageSent();
  }

  /**
   * Unlike sendImages, onMessageSent runs for each message built, so three paths show the sending
   * toast three times.
   */
  private void sendMedia(List<String> paths) {
    for (String path : paths) {
      Message message =
          new MessageFactory.Builder(user, 5)
              .setQuotedMessage(createQuotedMessage())
              .setPath(path)
              .setContext(this)
              .build();
      if (message != null) {
        JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
        onMessageSent();
      }
    }
  }

  private void sendVideo(String videoPath) {
    Message message =
        new MessageFactory.Builder(user, 33)
            .setQuotedMessage(createQuotedMessage())
            .setPath(videoPath)
            .build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  private void sendRecording(String filePath, String duration) {
    Message message =
        new MessageFactory.Builder(user, 11)
            .setQuotedMessage(createQuotedMessage())
            .setPath(filePath)
            .setDuration(duration)
            .build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  /**
   * The only sender that reports a null build, showing a space-or-permissions toast.
   */
  private void sendAudioFile(String audioPath, String duration) {
    Message message =
        new MessageFactory.Builder(user, 9)
            .setQuotedMessage(createQuotedMessage())
            .setPath(audioPath)
            .setDuration(duration)
            .build();
    if (message == null) {
      Toast.makeText(this, R.string.space_or_permissions_error_toast, Toast.LENGTH_SHORT)
          .show();
    } else {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  private void sendLocation(Place place) {
    Message message =
        new MessageFactory.Builder(user, 18)
            .setQuotedMessage(createQuotedMessage())
            .setPlace(place)
            .build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  /**
   * buildList can return several messages; each non-null one is queued and triggers onMessageSent.
   */
  private void sendContacts(List contacts) {
    List<Message> messages =
        new MessageFactory.Builder(user, 16).setQuotedMessage(createQuotedMessage()).setContacts(contacts).buildList();
    if (messages != null) {
      for (Message message : messages) {
        if (message != null) {
          JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
          onMessageSent();
        }
      }
    }
  }

  private void sendCameraMedia(String path, boolean isNew) {
    Message message =
        new MessageFactory.Builder(user, 5)
            .setQuotedMessage(createQuotedMessage())
            .setNewPhoto(isNew)
            .setPath(path)
            .setContext(this)
            .build();
    if (message != null) {
      JobDispatcher.sendNetworkRequest(this, message.getMessageId(), message.getChatId());
      onMessageSent();
    }
  }

  /**
   * Collapsing the reply sheet fires its callback, which hides the keyboard again and resumes the
   * story.
   */
  private void onMessageSent() {
    Toast.makeText(this, R.string.sending_reply, Toast.LENGTH_SHORT).show();
    KeyboardUtils.hide(this, messageInput);
    replySheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    emojiPopup.dismiss();
  }

  // ── Voice recording ───────────────────────────────────────────────────────

  private void prepareCaptureFiles() {
    audioFile = MediaStorage.getMediaFileForType(11);
    recorder =
        omrecorder.OmRecorder.wav(
            new omrecorder.PullTransport.Default(AudioSources.microphone(), new omrecorder.PullTransport.OnAudioChunkPulledListener() {
              @Override
              public void onAudioChunkPulled(omrecorder.AudioChunk audioChunk) {}
            }),
            audioFile);
    long RECORD_BEGIN_AFTER_ROLLBACK_MS = 575L;
    recordStartHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            recorder.startRecording();
          }
        }, RECORD_BEGIN_AFTER_ROLLBACK_MS);
  }

  /**
   * Pending starts are removed first so a short press never starts recording afterwards. Errors
   * from stopping are printed and do not block the rest. A cancel deletes the file; otherwise the
   * elapsed time is formatted and sent with the file path.
   */
  private void finishRecording(boolean isCanceled, long elapsedTimeRecord) {
    recordStartHandler.removeCallbacksAndMessages(null);
    try {
      if (recorder != null) {
        recorder.stopRecording();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (isCanceled) {
      audioFile.delete();
    } else {
      recordDuration =
          StringUtils.formatDuration(elapsedTimeRecord);
      sendRecording(audioFile.getPath(), recordDuration);
    }
  }

  // ── Input/recording mode switch ───────────────────────────────────────────

  private void setRecordingVisible(boolean showTyping) {
    if (showTyping) {
      recordView.setVisibility(View.GONE);
      typingLayout.setVisibility(View.VISIBLE);
    } else {
      recordView.setVisibility(View.VISIBLE);
      typingLayout.setVisibility(View.GONE);
    }
  }

  /**
   * With text present the button goes to state 2 and stops listening for recording, so a click
   * sends the text; with no text it returns to state 1 and records.
   */
  private void setRecordMode(boolean hasText) {
    if (hasText) {
      recordButton.goToState(2);
      recordButton.setListenForRecord(false);
    } else {
      recordButton.goToState(1);
      recordButton.setListenForRecord(true);
    }
  }

  // ── Bottom sheets ─────────────────────────────────────────────────────────

  private void setupBottomSheets() {
    seenBySheetBehavior = BottomSheetBehavior.from(seenBySheet);
    seenBySheetBehavior.addBottomSheetCallback(
        new BottomSheetBehavior.BottomSheetCallback() {
          @Override
          public void onSlide(View bottomSheet, float slideOffset) {}

          @Override
          public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
              seenByList
                  .animate()
                  .translationY(-DensityHelper.toPx(50.0f, MyApp.context()))
                  .start();
              arrowUp.animate().rotation(180f).setDuration(200).start();
              pauseStory();
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
              arrowUp.animate().rotation(0f).setDuration(200).start();
              seenByList.animate().translationY(0f).start();
              resumeStory();
            }
          }
        });

    replySheetBehavior = BottomSheetBehavior.from(replySheet);
    replySheetBehavior.addBottomSheetCallback(
        new BottomSheetBehavior.BottomSheetCallback() {
          @Override
          public void onSlide(View bottomSheet, float slideOffset) {}

          @Override
          public void onStateChanged(View bottomSheet, int newState) {
            // On collapse the keyboard is hidden through the sheet's window token before the story
            // resumes.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
              KeyboardUtils.hideFrom(
                  ViewStatusActivity.this, bottomSheet);
              replyArrowUp.animate().rotation(0f).setDuration(200).start();
              replyDimView.setVisibility(View.GONE);
              resumeStory();
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
              replyArrowUp.animate().rotation(180f).setDuration(200).start();
              replyDimView.setVisibility(View.VISIBLE);
              pauseStory();
            }
          }
        });
  }

  /**
   * Read by the touch and pull handlers; only STATE_EXPANDED counts as open.
   */
  private boolean isSeenBySheetExpanded() {
    return seenBySheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
  }

  private boolean isReplySheetExpanded() {
    return replySheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
  }

  // ── Seen-by list ──────────────────────────────────────────────────────────

  private void showSeenBy(Status status) {
    // Rebuilt for every status shown, and subscribes to that status's remote seen-by stream.
    seenByAdapter = new SeenByAdapter(seenBy, this);
    seenByList.setLayoutManager(new LinearLayoutManager(this));
    seenByList.setAdapter(seenByAdapter);

    getDisposables()
        .add(storyStore.listenSeenBy(status.getStatusId())
            .subscribe(this::onSeenByLoaded, ViewStatusActivity::ignoreSeenError));
  }

  /**
   * The pair holds a status id and a user list. Results for any status other than the current one
   * are dropped, so late updates from an earlier status do not overwrite the count.
   */
  private void onSeenByLoaded(Pair pair) {
    Status status = statuses.get(currentIndex);
    String statusIdFromSeen = (String) pair.getFirst();
    List seenByUsers = (List) pair.getSecond();
    if (statusIdFromSeen.equals(status.getStatusId())) {
      seenCountText.setText(seenByUsers.size() + "");
      seenByAdapter.updateData(RealmManager.getInstance().getUsers(status.getSeenBy()));
    }
  }

  private static void ignoreSeenError(Throwable e) {}

  /**
   * Looks up seen times by the current status id, then by user id. A missing map or missing user
   * gives 0.
   */
  @Override
  public long getSeenTime(String uid) {
    Map<String, Long> times = storyStore.getSeenTimes().get(statuses.get(currentIndex).getStatusId());
    Long time = times == null ? null : times.get(uid);
    return time == null ? 0 : time;
  }

  // ── Quoted message ────────────────────────────────────────────────────────

  private void showQuotedMessage() {
    if (!isIndexValid(currentIndex)) return;
    cancelQuotedImage.setVisibility(View.VISIBLE);
    Status status = statuses.get(currentIndex);
    quotedNameText.setText(user.getProperUserName("i"));
    quotedTextView.setText(
        StatusTextMapper.INSTANCE.getContentText(status));

    if (status.getThumbImg() != null) {
      quotedThumb.setVisibility(View.VISIBLE);
      com.bumptech.glide.Glide.with(this)
          .load(status.getThumbImg())
          .into(quotedThumb);
    } else {
      quotedThumb.setVisibility(View.GONE);
    }

    // Text statuses, and types for which the mapper returns -1, get no leading icon. Other types
    // get their icon tinted grey on a mutated copy so the shared drawable is left untouched.
    if (status.getType() == 3
        || StatusTextMapper.INSTANCE.getIconRes(status.getType()) == -1) {
      quotedTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    } else {
      int drawableRes = StatusTextMapper.INSTANCE.getIconRes(status.getType());
      if (drawableRes != -1) {
        Drawable imageDrawable = getResources().getDrawable(drawableRes);
        imageDrawable
            .mutate()
            .setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
        quotedTextView.setCompoundDrawablesWithIntrinsicBounds(
            imageDrawable, null, null, null);
      }
    }
  }

  // ── Emoji keyboard setup ──────────────────────────────────────────────────

  private void setupEmojiKeyboard() {
    com.aghajari.emojiview.view.AXEmojiPager emojiView = new com.aghajari.emojiview.view.AXEmojiPager(this);
    emojiView.addPage(new AXEmojiView(this), R.drawable.ic_insert_emoticon_white);
    emojiView.setEditText(messageInput);
    emojiView.setSwipeWithFingerEnabled(true);
    emojiView.setLeftIcon(R.drawable.ic_search);

    // Append sticker tab
    com.aghajari.emojiview.view.AXStickerView stickerView =
        new com.aghajari.emojiview.view.AXStickerView(this, "stickers", new StickerLoader(this));
    emojiView.addPage(stickerView, R.drawable.ic_sticker);
    stickerView.setOnStickerActionsListener(
        new com.aghajari.emojiview.listener.OnStickerActions() {
          @Override
          public void onClick(View view, com.aghajari.emojiview.sticker.Sticker child, boolean longClick) {
            // A sticker's data is read as a file path and sent through sendVideo only if that file
            // exists. Cast or other errors are printed and nothing is sent.
            try {
              String path = (String) child.getData();
              if (new File(path).exists()) {
                sendVideo(path);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public boolean onLongClick(View parent, com.aghajari.emojiview.sticker.Sticker child, boolean longClick) {
            return false;
          }
        });

    emojiPopup = new AXEmojiPopup(emojiView);
    emojiPopup.setPopupListener(
        new com.aghajari.emojiview.listener.PopupListener() {
          @Override
          public void onKeyboardOpened(int height) {}

          @Override
          public void onShow() {
            emojiButton.setImageResource(R.drawable.ic_baseline_keyboard_24);
          }

          @Override
          public void onKeyboardClosed() {}

          @Override
          public void onDismiss() {
            emojiButton.setImageResource(R.drawable.ic_insert_emoticon_black);
          }
        });

    // The search view is added only when page 0 is an emoji view; selecting the footer item opens
    // it.
    if (com.aghajari.emojiview.AXEmojiManager.isAXEmojiView(emojiView.getPage(0))) {
      emojiPopup.setSearchView(
          new com.aghajari.emojiview.search.AXEmojiSearchView(
              this,
              emojiView.getPage(0)));
      emojiView.setOnFooterItemClicked(
          new com.aghajari.emojiview.view.AXEmojiPager.OnFooterItemClicked() {
            @Override
            public void onClick(View v, boolean selected) {
              if (selected) emojiPopup.showSearchView();
            }
          });
    }
  }

  // ── UI helpers ────────────────────────────────────────────────────────────

  private void applyQuotedColors() {
    quotedMessageFrame.setBackgroundColor(
        androidx.core.content.ContextCompat.getColor(this, R.color.quoted_sent_background_color));
    quotedNameText.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.quoted_sent_text_color));
    quotedColor.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.quoted_sent_quoted_color));
    cancelQuotedImage.setColorFilter(
        androidx.core.content.ContextCompat.getColor(this, R.color.quoted_cancel_color), PorterDuff.Mode.SRC_IN);
  }

  /**
   * The owner's thumbnail is loaded either way; the name becomes the localized "you" string when
   * the statuses are the viewer's own.
   */
  private void showUser(User user) {
    com.bumptech.glide.Glide.with(this).load(user.getThumbImg()).into(profileImage);
    if (user.getUid().equals(AppSession.getUid())) {
      usernameText.setText(getResources().getString(R.string.you));
    } else {
      usernameText.setText(user.getProperUserName("j"));
    }
  }

  // ── Setup helpers ─────────────────────────────────────────────────────────

  private void initializeViews() {
    progressView = findViewById(R.id.stories);
    statusImage = findViewById(R.id.image);
    videoView = findViewById(R.id.video_view);
    profileImage = findViewById(R.id.profile_image);
    usernameText = findViewById(R.id.tv_username);
    statusTimeText = findViewById(R.id.tv_status_time);
    backButton = findViewById(R.id.back_button);
    progressBar = findViewById(R.id.progress_bar);
    statusText = findViewById(R.id.tv_status);
    seenCountText = findViewById(R.id.tv_seen_count);
    arrowUp = findViewById(R.id.arrow_up);
    seenByList = findViewById(R.id.rv_seen_by);
    seenBySheet = findViewById(R.id.bottom_sheet_seen_by);
    replySheet = findViewById(R.id.bottom_sheet_reply_status);
    quotedMessageFrame = findViewById(R.id.quoted_message_frame);
    quotedColor = findViewById(R.id.quoted_color);
    quotedNameText = findViewById(R.id.tv_quoted_name);
    quotedTextView = findViewById(R.id.tv_quoted_text);
    quotedThumb = findViewById(R.id.quoted_thumb);
    cancelQuotedImage = findViewById(R.id.btn_cancel_image);
    replyDimView = findViewById(R.id.reply_dim_view);

    typingLayout = findViewById(R.id.typing_layout);
    emojiButton = findViewById(R.id.emoji_btn);
    messageInput = findViewById(R.id.et_message);
    attachmentImage = findViewById(R.id.img_attachment);
    cameraButton = findViewById(R.id.camera_btn);

    rootLayout = findViewById(R.id.root_constraint);
    rootCoordinator = findViewById(R.id.root);
    recordView = findViewById(R.id.record_view);
    recordButton = findViewById(R.id.record_button);
    attachmentView = findViewById(R.id.attachment_view);

    progressView.setStoriesCount(statuses.size());

    replyArrowUp = findViewById(R.id.reply_arrow_up);

    setupEmojiKeyboard();
  }

  /**
   * The left and right zones move the progress view back or forward from currentIndex. Both share
   * touchListener, so holding either one pauses the story.
   */
  private void setupNavigation() {
    View prev = findViewById(R.id.reverse);
    prev.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            progressView.reverse(currentIndex);
          }
        });
    prev.setOnTouchListener(touchListener);

    View next = findViewById(R.id.skip);
    next.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            progressView.skip(currentIndex);
          }
        });
    next.setOnTouchListener(touchListener);
  }

  /**
   * onError returns true, which marks the error handled so the VideoView does not show its own
   * error dialog; only the toast is shown.
   */
  private void setupMediaPlayer() {
    preparedListener =
        new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            if (!isIndexValid(currentIndex)) return;
            statusImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressView.start(currentIndex);
            videoView.start();
          }
        };

    errorListener =
        new MediaPlayer.OnErrorListener() {
          @Override
          public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(ViewStatusActivity.this, R.string.error_playing_this, Toast.LENGTH_SHORT)
                .show();
            return true;
          }
        };
  }

  /**
   * Trimmed length decides the mode, so input made only of spaces keeps the record button in
   * record mode.
   */
  private void setupTextWatcher() {
    messageInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            String input = s.toString();
            if (input.trim().length() > 0) {
              setRecordMode(true);
            } else if (input.trim().length() == 0) {
              setRecordMode(false);
            }
          }
        });
  }

  private void setupAttachments() {
    attachmentView.setOnAttachmentClick(
        id -> {
          onAttachmentClicked(id);
        });
  }

  /**
   * The keyboard height provider starts in a posted runnable, after the root view is laid out.
   */
  private void setupKeyboardHeightProvider() {
    keyboardHeightProvider = new KeyboardHeightProvider(this);
    rootCoordinator.post(
        new Runnable() {
          @Override
          public void run() {
            keyboardHeightProvider.start();
          }
        });
  }

  /**
   * The camera result returns under request code 4659 with a result code that picks the sender.
   */
  private void startCamera() {
    logDebug("startCamera");
    startActivityForResult(new Intent(this, CameraActivity.class), 4659);
  }

  /**
   * The record button's click sends typed text, while its hold drives the record view listener
   * below. Every end path clears the typing state sent to the contact.
   */
  private void setupRecordView() {
    recordView.setCancelBounds(0f);
    recordView.setSlideToCancelArrowColor(androidx.core.content.ContextCompat.getColor(this, R.color.iconTintColor));
    recordView.setCounterTimeColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorText));
    recordView.setSlideToCancelTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorText));

    recordButton.setRecordView(recordView);

    recordButton.setOnRecordClickListener(
        new com.devlomi.record_view.OnRecordClickListener() {
          @Override
          public void onClick(View v) {
            String input = messageInput.getText().toString();
            sendMessage(input);
          }
        });

    recordView.setOnRecordListener(
        new com.devlomi.record_view.OnRecordListener() {
          @Override
          public void onFinish(long time) {
            // Restores the typing row before sending, then refocuses the input after a delay.
            setRecordingVisible(true);

            ViewStatusActivity.this
                .getDisposables()
                .add(
                    ViewStatusActivity.this
                        .getPresenceManager()
                        .setTypingState(ViewStatusActivity.this.contactUid, 0, false, false)
                        .subscribe());
            finishRecording(false, time);
            focusMessageInput();
          }

          @Override
          public void onLessThanSecond() {
            // Recordings under a second are canceled, which deletes the file.
            Toast.makeText(ViewStatusActivity.this, R.string.voice_message_is_short_toast, Toast.LENGTH_SHORT)
                .show();
            setRecordingVisible(true);
            ViewStatusActivity.this
                .getDisposables()
                .add(
                    ViewStatusActivity.this
                        .getPresenceManager()
                        .setTypingState(ViewStatusActivity.this.contactUid, 0, false, false)
                        .subscribe());
            finishRecording(true, -1L);
            focusMessageInput();
          }

          @Override
          public void onCancel() {
            finishRecording(true, -1L);
            ViewStatusActivity.this
                .getDisposables()
                .add(
                    ViewStatusActivity.this
                        .getPresenceManager()
                        .setTypingState(ViewStatusActivity.this.contactUid, 0, false, false)
                        .subscribe());
          }

          @Override
          public void onStart() {
            // Shows the recording UI, publishes typing state 2, then prepares the file and the
            // delayed start.
            setRecordingVisible(false);
            ViewStatusActivity.this
                .getDisposables()
                .add(
                    ViewStatusActivity.this
                        .getPresenceManager()
                        .setTypingState(ViewStatusActivity.this.user.getUid(), 2, false, false)
                        .subscribe());
            prepareCaptureFiles();
          }
        });

    recordView.setOnBasketAnimationEndListener(
        new com.devlomi.record_view.OnBasketAnimationEnd() {
          // Runs after the cancel animation, restoring the typing row and focus.
          @Override
          public void onAnimationEnd() {
            setRecordingVisible(true);
            focusMessageInput();
          }
        });
  }

  /**
   * The listener removes itself on the first layout pass, so typingRowHeight holds the typing row
   * height from that pass only. It stays 0 until that pass runs.
   */
  private void setupHeightListener() {
    typingLayout
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                typingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                typingRowHeight = typingLayout.getMeasuredHeight();
              }
            });
  }

  /**
   * Time text comes from DateFormatter for the status timestamp.
   */
  private void showTimestamp(long timestamp) {
    statusTimeText.setText(DateFormatter.formatStatusTime(timestamp));
  }

  // ── Lifecycle ─────────────────────────────────────────────────────────────

  @Override
  protected void onStart() {
    super.onStart();
    KeyboardVisibility.register(
        this, visible -> onKeyboardChanged(visible));
  }

  @Override
  protected void onStop() {
    super.onStop();
    KeyboardVisibility.unregister();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The provider reports to this activity only while it is resumed.
    keyboardHeightProvider.setObserver(null);
  }

  /**
   * Pairs with onPause so height changes reach this activity only while it is in the foreground.
   */
  @Override
  protected void onResume() {
    super.onResume();
    keyboardHeightProvider.setObserver(this);
  }

  /**
   * Branches on request code. Media results are sent as images or media according to the first
   * item only. On scoped storage, URIs are sent; otherwise every path must exist, and one missing
   * file aborts the whole batch with a toast.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 4815 && resultCode == Activity.RESULT_OK) {
      if (BuildUtils.isScopedStorage()) {
        List selectedUris = com.zhihu.matisse.Matisse.obtainResult(data);
        if (selectedUris.isEmpty()) return;
        List paths = UriListConverter.toStringList(selectedUris);
        boolean isImage =
            ExtensionResolver.Companion.isImage(this, (Uri) selectedUris.get(0));
        if (isImage) {
          sendImages(paths);
        } else {
          sendMedia(paths);
        }
      } else {
        List selectedPaths = com.zhihu.matisse.Matisse.obtainPathResult(data);
        boolean isValid = true;
        for (Object selectedPath : selectedPaths) {
          if (!MediaStorage.fileExists((String) selectedPath)) {
            isValid = false;
            break;
          }
        }
        if (!isValid) {
          Toast.makeText(this, R.string.image_video_not_found, Toast.LENGTH_SHORT).show();
        } else {
          if (MediaStorage.isVideo((String) selectedPaths.get(0))) {
            sendMedia(selectedPaths);
          } else {
            sendImages(selectedPaths);
          }
        }
      }

    } else if (requestCode == 159 && resultCode == Activity.RESULT_OK) {
      // On scoped storage the content URI string is sent instead of the resolved path; a null
      // result from the resolver shows a toast.
      Uri uri = data.getData();
      String[] pathAndDuration = UriPathResolver.getPathAndDuration(this, uri);

      if (pathAndDuration != null) {
        String path =
            BuildUtils.isScopedStorage() ? uri.toString() : pathAndDuration[0];
        String duration = pathAndDuration[1];
        sendAudioFile(path, duration);
      } else {
        Toast.makeText(this, R.string.could_not_get_audio_file, Toast.LENGTH_SHORT).show();
      }

    } else if (requestCode == 4659 && resultCode != 103) {
      // Camera result 103 is skipped, 101 is sent as a new image and 102 as new camera media;
      // other result codes do nothing.
      if (resultCode == 101) {
        sendImage(data.getStringExtra("path_result"), true);
      } else if (resultCode == 102) {
        sendCameraMedia(data.getStringExtra("path_result"), true);
      }

    } else if (requestCode == 5491 && resultCode == Activity.RESULT_OK) {
      // Picked contacts are grouped and passed to SelectContactNumbersActivity, whose result under
      // 5517 is what gets sent.
      List contacts =
          com.wafflecopter.multicontactpicker.MultiContactPicker.obtainResult(data);
      List contactGroups = ContactHelper.resultsToContactGroups(contacts);

      Intent selectNumberIntent =
          new Intent(this, SelectContactNumbersActivity.class);
      selectNumberIntent.putParcelableArrayListExtra(
          "contactList", (ArrayList) contactGroups);
      startActivityForResult(selectNumberIntent, 5517);

    } else if (requestCode == 7125 && resultCode == Activity.RESULT_OK) {
      sendLocation((Place) data.getParcelableExtra("place"));

    } else if (requestCode == 5517 && resultCode == Activity.RESULT_OK) {
      sendContacts(data.getParcelableArrayListExtra("contactList"));
    }
  }

  /**
   * Back closes an open attachment panel first; only a second press leaves the screen.
   */
  @Override
  public void onBackPressed() {
    if (attachmentView.isOpen()) {
      attachmentView.close(attachmentImage);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // A status not found closes the screen before its views are set up.
    if (keyboardHeightProvider == null) {
      super.onDestroy();
      return;
    }
    // Stops playback and detaches the listeners before the progress view is destroyed, so no
    // prepare callback can start a segment afterwards.
    videoView.stopPlayback();
    videoView.setOnPreparedListener(null);
    videoView.setOnErrorListener(null);
    progressView.destroy();
    keyboardHeightProvider.close();
    super.onDestroy();
  }

  // ── Story timing helpers ──────────────────────────────────────────────────

  private long[] buildStoryDurations() {
    long[] durations = new long[statuses.size()];
    for (int i = 0; i < statuses.size(); i++) {
      Status status = statuses.get(i);
      if (status.getType() == 1) {
        durations[i] = 7000L; // image
      } else if (status.getType() == 3) {
        durations[i] = 6000L; // text
      } else {
        // video — use actual duration
        durations[i] = status.getDuration();
      }
    }
    return durations;
  }

  // ── StoriesListener ───────────────────────────────────────────────────────

  @Override
  public void onNext() {
    // Detaches the video listeners before switching, so a video still preparing cannot start the
    // next segment. An index past the end leaves the state unchanged.
    videoView.stopPlayback();
    videoView.setOnPreparedListener(null);
    videoView.setOnErrorListener(null);
    int next = currentIndex + 1;
    if (next >= 0 && next < statuses.size()) {
      currentIndex = next;
      showStatus(statuses.get(currentIndex));
    }
  }

  @Override
  public void onPrev() {
    videoView.stopPlayback();
    videoView.setOnPreparedListener(null);
    videoView.setOnErrorListener(null);
    // Same teardown as onNext; at index 0 there is no earlier status and nothing changes.
    int prev = currentIndex - 1;
    if (prev >= 0 && prev < statuses.size()) {
      currentIndex = prev;
      showStatus(statuses.get(currentIndex));
    }
  }

  // ── PullBackLayout callback ───────────────────────────────────────────────

  @Override
  public void onPullComplete() {}

  /**
   * With a 2000 px root and progress 0.1, the layout moves down 200 px at alpha 0.9. At 0.2 or
   * more it slides off and fades over 200 ms, and finish runs 200 ms later. Nothing moves while a
   * sheet is expanded.
   */
  @Override
  public void onPull(float pullProgress) {
    this.pullProgress = pullProgress;
    if (finishing || isSeenBySheetExpanded() || isReplySheetExpanded()) {
      return;
    }
    int screenHeight = rootLayout.getHeight();
    float downPositionY = screenHeight * pullProgress;
    float alphaPullDownEffect = 1.0f - pullProgress;
    if (pullProgress >= PULL_CLOSE_THRESHOLD) {
      rootLayout.animate().translationY(screenHeight).setDuration(200).start();
      rootLayout.animate().alpha(0).setDuration(200).start();
      finishing = true;
      new Handler().postDelayed(new Runnable() { @Override public void run() { finish(); } }, 200);
    } else {
      rootLayout.animate().alpha(alphaPullDownEffect).setDuration(0).start();
      rootLayout.animate().translationY(downPositionY).setDuration(0).start();
    }
  }

  @Override
  public void onPullStart() {
    finishing = false;
  }

  @Override
  public void onPullCancel() {
    if (pullProgress <= PULL_CLOSE_THRESHOLD) {
      rootLayout.animate().translationY(0).setDuration(200).start();
      rootLayout.animate().alpha(1).setDuration(200).start();
    }
    resumeStory();
  }

  /**
   * With an 800 px keyboard, a 120 px typing row and 10 dp equal to 30 px, the reply sheet moves
   * up 950 px. A height of 0 returns it to its place.
   */
  @Override
  public void onKeyboardHeightChanged(int height, int orientation) {
    ViewPropertyAnimator animator;
    if (height > 0) {
      float marginPx = DensityHelper.toPx(10f, this);
      animator = replySheet.animate().translationY(-height - typingRowHeight - marginPx);
    } else {
      animator = replySheet.animate().translationY(0);
    }
    animator.start();
  }

  @Override
  public boolean requiresLockscreen() {
    return false;
  }

  @Override
  public void onComplete() {
    finish();
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  private boolean isIndexValid(int index) {
    return index >= 0 && index < statuses.size();
  }

  /**
   * Downloads to a file named by status id and type. Errors are ignored, so the progress bar stays
   * visible.
   */
  private void downloadStatus(Status status) {
    File destFile = MediaStorage.getStatusFile(status.getStatusId(), status.getType());
    getDisposables()
        .add(storyStore.download(status.getStatusId(), status.getContent(), destFile)
            .subscribe(localPath -> onStatusDownloaded(status, localPath), ViewStatusActivity::ignoreError));
  }

  /**
   * Plays the download only if its status is still the one on screen; a status the viewer has
   * moved past is not played.
   */
  private void onStatusDownloaded(Status status, String localPath) {
    Status currentStatus = isIndexValid(currentIndex) ? statuses.get(currentIndex) : null;
    if (currentStatus != null) {
      if (status.getStatusId().equals(currentStatus.getStatusId())) {
        if (localPath != null) playVideo(localPath);
      }
    }
  }

  private static void ignoreError(Throwable e) {}

  private static void ignoreCompletion() {}

  private static void ignoreStatusError(Throwable e) {}


}
