// Stand-in for StorageChooser: a dialog that walks the external storage folders and reports the file picked.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;
import java.io.File;
import java.util.Arrays;

public class StorageChooser {
    public static final String FILE_PICKER = "file";

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private final Builder config;
    private OnSelectListener listener;

    private StorageChooser(Builder config) { this.config = config; }

    public void setOnSelectListener(OnSelectListener listener) { this.listener = listener; }

    public void show() { show(Environment.getExternalStorageDirectory()); }

    private void show(File dir) {
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        File parent = dir.getParentFile();
        boolean up = parent != null && !dir.equals(Environment.getExternalStorageDirectory());
        String[] names = new String[files.length + (up ? 1 : 0)];
        if (up) names[0] = "..";
        for (int i = 0; i < files.length; i++) names[i + (up ? 1 : 0)] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
        File[] entries = files;
        String title = config.memoryBar ? dir.getName() + " (" + dir.getUsableSpace() / (1024 * 1024) + " MB free)" : dir.getName();
        // The dialog is built straight on the activity and starts at the external storage root,
        // unlike StorageChooser, which shows a DialogFragment through the fragment manager it is
        // given; the memory bar here is only the free megabytes added to the title.
        new AlertDialog.Builder(config.activity).setTitle(title).setNegativeButton(android.R.string.cancel, null)
                .setItems(names, (d, which) -> {
                    File f = up && which == 0 ? parent : entries[which - (up ? 1 : 0)];
                    if (f.isDirectory()) show(f);
                    else if (listener != null && FILE_PICKER.equals(config.type)) listener.onSelect(f.getAbsolutePath());
                }).show();
    }

    public static class Builder {
        private Activity activity;
        private boolean memoryBar;
        private String type = FILE_PICKER;

        public Builder withActivity(Activity activity) { this.activity = activity; return this; }

        /** The dialog is shown on the activity. */
        public Builder withFragmentManager(FragmentManager fragmentManager) { return this; }

        public Builder withMemoryBar(boolean memoryBar) { this.memoryBar = memoryBar; return this; }

        public Builder setType(String type) { this.type = type; return this; }

        /** One file is picked at a time. */
        public Builder disableMultiSelect() { return this; }

        public StorageChooser build() { return new StorageChooser(this); }
    }
}
