/*
 * Checks the recordings screen against files it makes on external storage. Each recording is a
 * folder holding a sized .mkv with a set modification time, plus a .jpg. The list count and the
 * selected item's size and date fields are compared with those files.
 */
package com.jalnerix.tvapp;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class RecActivityTest extends AppTest {

    static void recording(String name, int mb, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "streambox/recordings/" + name);
        dir.mkdirs();
        File mkv = new File(dir, name + ".mkv");
        try (RandomAccessFile f = new RandomAccessFile(mkv, "rw")) {
            // The size is mb MiB plus 1000 bytes, so 2 gives 2098152. The test still expects
            // "2MB", so the extra bytes must not change the shown figure.
            f.setLength(mb * 1024L * 1024L + 1000);
        }
        mkv.setLastModified(modified);
        new File(dir, name + ".jpg").createNewFile();
    }

    @Test
    public void listsRecordingsAndShowsSizeAndDateOfTheSelectedOne() throws Exception {
        long day1 = 1780000000000L, day2 = 1790000000000L;
        recording("news", 2, day1);
        recording("match", 5, day2);
        RecActivity rec = open(RecActivity.class);
        ListView list = rec.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        for (int i = 0; i < 2; i++) {
            list.setSelection(i);
            assertEquals(i, list.getSelectedItemPosition());
            waitFor(() -> true);
            // The list order is not assumed: the selected item's name decides which size and date
            // to expect.
            boolean news = list.getItemAtPosition(list.getSelectedItemPosition()).equals("news");
            assertEquals(news ? "2MB" : "5MB", text(rec, R.id.txtFileSize));
            assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(news ? day1 : day2)), text(rec, R.id.txtFileDate));
        }
    }

    @Test
    public void missingFolderListsNothing() {
        RecActivity rec = open(RecActivity.class);
        assertEquals(0, ((ListView) rec.findViewById(R.id.listView)).getCount());
    }
}
