/*
 * Shows the device's stickers from StickerLoader in a dialog and sends the tapped one as a sticker
 * message. withCategory is optional and passes its value to the sticker view. show() builds a
 * fresh view and dialog on each call, and a tap dismisses the dialog before sending.
 */
package stickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.aghajari.emojiview.listener.OnStickerActions;
import com.aghajari.emojiview.sticker.Sticker;
import com.aghajari.emojiview.view.AXStickerView;

import app.chat.MessageFactory;
import app.chat.RealmManager;
import nb.JobDispatcher;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;

/** A sticker picker in a dialog: the tapped sticker is sent to the chat of cardId (a user or group id). */
public class StickerBuilder {
    private final Activity activity;
    private final String cardId;
    private String category;

    public StickerBuilder(Activity activity, String cardId) {
        this.activity = activity;
        this.cardId = cardId;
    }

    public StickerBuilder withCategory(String category) {
        this.category = category;
        return this;
    }

    public void show() {
        AXStickerView stickerView = new AXStickerView(activity, category, new StickerLoader(activity));
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(stickerView).create();
        stickerView.setOnStickerActionsListener(new OnStickerActions() {
            @Override
            public void onClick(View view, Sticker sticker, boolean fromRecent) {
                dialog.dismiss();
                // StickerLoader stores each sticker's file path as its data, hence the cast.
                send((String) sticker.getData());
            }

            @Override
            public boolean onLongClick(View view, Sticker sticker, boolean fromRecent) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        dialog.show();
    }

    private void send(String path) {
        User user = RealmManager.getInstance().getUser(cardId);
        // The sticker is sent only when cardId is found as a user; otherwise nothing is sent.
        if (user == null) return;
        // The sticker file is on the device already, so it is sent from where it is.
        Message message = new MessageFactory.Builder(user, 33).setPath(path).setCopyLocal(false).build();
        // The message is built with type 33, a sent sticker; then the network job is started with
        // its message and chat ids.
        JobDispatcher.sendNetworkRequest(activity, message.getMessageId(), message.getChatId());
    }
}
