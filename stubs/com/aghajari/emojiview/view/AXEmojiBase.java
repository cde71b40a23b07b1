// Stand-in for AXEmojiView's AXEmojiBase: a page of the emoji keyboard that types into an EditText.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import java.util.ArrayList;
import java.util.List;

public class AXEmojiBase extends FrameLayout {
    /** Emoji with the words a search matches. */
    private static final String[][] EMOJI = {
        {"\uD83D\uDE00", "grinning smile happy"}, {"\uD83D\uDE02", "joy tears laugh"}, {"\uD83D\uDE0D", "heart eyes love"},
        {"\uD83D\uDE09", "wink"}, {"\uD83D\uDE0E", "cool sunglasses"}, {"\uD83D\uDE22", "cry sad tear"},
        {"\uD83D\uDE21", "angry rage"}, {"\uD83D\uDE2E", "surprised open mouth"}, {"\uD83D\uDE34", "sleeping tired"},
        {"\uD83D\uDC4D", "thumbs up like yes"}, {"\uD83D\uDC4E", "thumbs down dislike no"}, {"\uD83D\uDE4F", "pray thanks please"},
        {"\u2764\uFE0F", "red heart love"}, {"\uD83D\uDD25", "fire hot"}, {"\uD83C\uDF89", "party tada celebrate"},
        {"\uD83D\uDC4B", "wave hello bye"}, {"\uD83D\uDC4F", "clap applause"}, {"\uD83D\uDCAF", "hundred perfect"},
    };
    private EditText editText;

    public AXEmojiBase(Context context) { super(context); }

    public void setEditText(EditText editText) { this.editText = editText; }

    public EditText getEditText() { return editText; }

    /** A grid of the emoji whose words contain query (all when null); a tap types into page's edit text. */
    protected static GridView emojiGrid(Context context, AXEmojiBase page, String query) {
        List<String> items = new ArrayList<>();
        for (String[] e : EMOJI) if (query == null || e[1].contains(query.toLowerCase())) items.add(e[0]);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        grid.setOnItemClickListener((parent, view, position, id) -> page.type(items.get(position)));
        return grid;
    }

    /** Types text at the cursor of the edit text, replacing a selection. */
    private void type(CharSequence text) {
        if (editText == null) return;
        int start = Math.max(0, editText.getSelectionStart()), end = Math.max(0, editText.getSelectionEnd());
        editText.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }
}
