// Stand-in for AXEmojiView's AXEmojiPopup: shows the emoji pager (or its search view) in a popup at the bottom of the
// edit text's window, in place of the soft keyboard.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.search.AXEmojiSearchView;

public class AXEmojiPopup {
    private final AXEmojiPager pager;
    private final PopupWindow popup;
    private AXEmojiSearchView searchView;
    private PopupListener listener;

    public AXEmojiPopup(AXEmojiPager pager) {
        this.pager = pager;
        int height = (int) (260 * pager.getResources().getDisplayMetrics().density);
        popup = new PopupWindow(pager, -1, height);
        popup.setOnDismissListener(() -> { if (listener != null) listener.onDismiss(); });
    }

    public void setPopupListener(PopupListener listener) { this.listener = listener; }

    public void setSearchView(AXEmojiSearchView searchView) { this.searchView = searchView; }

    public boolean isShowing() { return popup.isShowing(); }

    public void toggle() {
        if (popup.isShowing()) dismiss();
        else show(pager);
    }

    public void show() { show(pager); }

    public void showSearchView() {
        if (searchView != null) show(searchView);
    }

    public void dismiss() { popup.dismiss(); }

    private void show(View content) {
        View anchor = pager.getEditText();
        if (anchor == null || anchor.getWindowToken() == null) return;
        popup.dismiss();
        popup.setContentView(content);
        popup.setFocusable(content == searchView);
        ((InputMethodManager) anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        popup.showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
        if (listener != null) listener.onShow();
    }
}
