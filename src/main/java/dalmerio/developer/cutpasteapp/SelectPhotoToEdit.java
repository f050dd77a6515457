/*
 * Reads the app's CutPhotos folder on external storage, keeps only files ending in .png, .jpg or
 * .jpeg (any case), and shows their names in a plain ListView built in code. onCreate fills two
 * parallel arrays, full paths and names, in the same order as the list rows. The click listener
 * hands both whole arrays and the tapped row index to AdvanceEditActivity, so that editor looks
 * the file up by index.
 */
package dalmerio.developer.cutpasteapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's start: lists the photos of the folder that AdvanceEditActivity saves into and opens
 * the tapped one in the editor.
 */
public class SelectPhotoToEdit extends AppCompatActivity {

    /**
     * Parallel arrays: index i of each, and list row i, all refer to the same photo; filled once
     * in onCreate before the adapter sees them.
     */
    String filePaths[], fileNames[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same folder as AdvanceEditActivity.getOutputDir().
        File photoDir = new File(Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/CutPhotos");
        // listFiles gives null when the folder does not exist or cannot be read; the null check
        // then leaves both arrays empty and the list shows no rows.
        File[] files = photoDir.listFiles();
        ArrayList<File> photos = new ArrayList<File>();
        if (files != null) {
            // File compares by pathname, so rows come out in path order, e.g. a.jpeg before b.png,
            // and the filter below keeps that order.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                    photos.add(file);
                }
            }
        }
        filePaths = new String[photos.size()];
        fileNames = new String[photos.size()];
        for (int i = 0; i < photos.size(); i++) {
            filePaths[i] = photos.get(i).getAbsolutePath();
            fileNames[i] = photos.get(i).getName();
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SelectPhotoToEdit.this, AdvanceEditActivity.class);
                // The index is valid for both arrays sent next, because rows were built from
                // fileNames in the same order as filePaths.
                intent.putExtra("position", position);
                intent.putExtra("filepath", filePaths);
                intent.putExtra("filename", fileNames);
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
