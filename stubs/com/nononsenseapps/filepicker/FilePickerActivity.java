// Stand-in for the NoNonsense file picker (com.nononsenseapps:filepicker), whose served build needs the old support library.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files in the folder named by the START_PATH extra; tapping one returns it as the
 * result's data Uri. Back leaves the result cancelled.
 */
public class FilePickerActivity extends Activity {

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String startPath = getIntent().getStringExtra("nononsense.intent.START_PATH");
        // Lists only the start folder's own files, with no way into subfolders, and ignores mode
        // and multiple-selection options, unlike the library's picker.
        File[] found = startPath == null ? null : new File(startPath).listFiles(File::isFile);
        if (found != null) {
            Arrays.sort(found);
            files.addAll(Arrays.asList(found));
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> choose(files.get(position)));
        setContentView(list);
    }

    private void choose(File file) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
