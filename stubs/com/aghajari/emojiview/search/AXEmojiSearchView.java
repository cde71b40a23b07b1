// Stand-in for AXEmojiView's AXEmojiSearchView: a query field over the emoji that match it; a tap types the emoji.
package com.aghajari.emojiview.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.aghajari.emojiview.view.AXEmojiBase;

public class AXEmojiSearchView extends AXEmojiBase {
    public AXEmojiSearchView(Context context, AXEmojiBase emojiView) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(context);
        query.setHint(android.R.string.search_go);
        column.addView(query);
        column.addView(emojiGrid(context, emojiView, null));
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                column.removeViewAt(1);
                column.addView(emojiGrid(context, emojiView, s.toString()));
            }
        });
        addView(column);
    }
}
