// Stand-in for AXEmojiView's AXEmojiPager: pages (emoji, stickers) above a footer of page icons and a left icon.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class AXEmojiPager extends AXEmojiBase {
    public interface OnFooterItemClicked {
        void onClick(View view, boolean leftIcon);
    }

    private final List<AXEmojiBase> pages = new ArrayList<>();
    private final FrameLayout content;
    private final LinearLayout footer;
    private final ImageView leftIcon;
    private OnFooterItemClicked footerListener;

    public AXEmojiPager(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        content = new FrameLayout(context);
        column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        footer = new LinearLayout(context);
        column.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        leftIcon = footerIcon(context);
        leftIcon.setVisibility(GONE);
        leftIcon.setOnClickListener(v -> { if (footerListener != null) footerListener.onClick(v, true); });
        addView(column);
    }

    private ImageView footerIcon(Context context) {
        ImageView icon = new ImageView(context);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        footer.addView(icon, new LinearLayout.LayoutParams(size, size));
        return icon;
    }

    public void addPage(AXEmojiBase page, int icon) {
        int index = pages.size();
        pages.add(page);
        page.setEditText(getEditText());
        ImageView tab = footerIcon(getContext());
        tab.setImageResource(icon);
        tab.setOnClickListener(v -> {
            setCurrentItem(index);
            if (footerListener != null) footerListener.onClick(v, false);
        });
        if (index == 0) setCurrentItem(0);
    }

    public AXEmojiBase getPage(int index) { return pages.get(index); }

    public void setCurrentItem(int index) {
        content.removeAllViews();
        content.addView(pages.get(index));
    }

    @Override
    public void setEditText(EditText editText) {
        super.setEditText(editText);
        for (AXEmojiBase page : pages) page.setEditText(editText);
    }

    /** Pages change through the footer icons only. */
    public void setSwipeWithFingerEnabled(boolean enabled) {}

    public void setLeftIcon(int icon) {
        leftIcon.setImageResource(icon);
        leftIcon.setVisibility(VISIBLE);
    }

    public void setOnFooterItemClicked(OnFooterItemClicked listener) { footerListener = listener; }
}
