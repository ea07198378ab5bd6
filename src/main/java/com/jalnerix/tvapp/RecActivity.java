/*
 * Lists the entries of the streambox/recordings folder on external storage and, as the selection
 * moves through the list, shows details for the selected recording folder. A .jpg in the folder
 * becomes the thumbnail, and its .mkv file gives the size in MB and the modification date.
 * convertSecondsToHMmSs formats a count of seconds as hours, minutes and seconds.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecActivity extends Activity {

    ListView listView;
    ImageView imgThumb;
    TextView txtFileSize, txtFileDate, txtFileDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec);

        listView = findViewById(R.id.listView);
        imgThumb = findViewById(R.id.imgThumb);
        txtFileSize = findViewById(R.id.txtFileSize);
        txtFileDate = findViewById(R.id.txtFileDate);
        txtFileDuration = findViewById(R.id.txtFileDuration);


        // listFiles returns null when the folder does not exist or cannot be read.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings");
        File[] list = file.listFiles();
        // No recordings folder yet
        if (list == null) {
            list = new File[0];
        }

        // The names are held in a final array because the selection listener below uses them to
        // rebuild each entry's path.
        final String[] recDirList = new String[list.length];
        for (int i = 0; i < recDirList.length; i++) {
            recDirList[i] = list[i].getName();
        }
        ArrayAdapter<String> itemsAdapter =
                new ArrayAdapter<String>(this, R.layout.list_recording, recDirList);

        listView.setAdapter(itemsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            }
        });

        // Selection, not click, drives the detail panel, so it updates as the D-pad moves focus
        // over items.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {


                File mFile = null;
                long mSize = 0;
                String mDate = "";
                String ff = "";
                mFile = new File(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings/" + recDirList[position]);
                // Entries that are not directories leave the thumbnail name empty, the size 0 and
                // the date blank.
                if (mFile.isDirectory()) {
                    String files[] = mFile.list();
                    for (int i = 0; i < files.length; i++) {
                        String fileItem = files[i];

                        // If several files match, the last one listed wins, both for the thumbnail
                        // and for the size and date.
                        if (fileItem.endsWith(".jpg")) {
                            ff = fileItem;
                        }
                        if (fileItem.endsWith(".mkv")) {
                            File mFile2 = new File(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings/" + recDirList[position] + "/" + fileItem);
                            // Integer division rounds down, so 1,572,864 bytes shows as 1 MB and
                            // anything under 1 MiB shows as 0.
                            mSize = mFile2.length() / 1024 / 1024; //MB
                            Date actualDate = new Date(mFile2.lastModified());
                            mDate = new SimpleDateFormat("dd/MM/yyyy").format(actualDate);
                        }
                    }
                }

                // With no .jpg found, the path ends in the folder separator; decodeFile then
                // returns null and the image view is cleared.
                Bitmap bMap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "streambox/recordings/" + recDirList[position] + "/" + ff);
                imgThumb.setImageBitmap(bMap);
                txtFileSize.setText(String.valueOf(mSize) + "MB");
                txtFileDate.setText(mDate);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    /**
     * Splits seconds into h:mm:ss, so 3725 gives 1:02:05; hours wrap at 24, so 90000 seconds (25
     * h) gives 1:00:00.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h, m, s);
    }
}
