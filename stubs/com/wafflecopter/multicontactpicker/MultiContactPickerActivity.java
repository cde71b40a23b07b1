// Stand-in for MultiContactPicker's picker screen: the phone's contacts with their numbers, several can be checked.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiContactPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, List<String>> contacts = new LinkedHashMap<>();
        try (Cursor c = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC")) {
            while (c != null && c.moveToNext()) {
                String name = c.getString(0) != null ? c.getString(0) : c.getString(1);
                // Contacts are grouped by display name here, so two contacts with the same name
                // come back as one result holding both sets of numbers, unlike the real picker,
                // which lists each contact on its own.
                List<String> numbers = contacts.computeIfAbsent(name, k -> new ArrayList<>());
                if (!numbers.contains(c.getString(1))) numbers.add(c.getString(1));
            }
        } catch (RuntimeException ignored) {
        }
        List<String> names = new ArrayList<>(contacts.keySet());
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        if (getIntent().hasExtra(MultiContactPicker.EXTRA_COLOR))
            done.setBackgroundColor(getIntent().getIntExtra(MultiContactPicker.EXTRA_COLOR, 0));
        done.setOnClickListener(v -> {
            ArrayList<ContactResult> picked = new ArrayList<>();
            for (int i = 0; i < names.size(); i++)
                if (list.isItemChecked(i)) picked.add(new ContactResult(names.get(i), contacts.get(names.get(i))));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MultiContactPicker.EXTRA_RESULT, picked));
            finish();
        });
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        column.addView(done, new LinearLayout.LayoutParams(-1, -2));
        setContentView(column);
    }
}
