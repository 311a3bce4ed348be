/*
 * Copies the app's "message.db" database to and from a fixed file named "xstbackup" in the root of
 * external storage. saveDB writes the backup and importDB writes the backup over the live
 * database. Both go through copyFile and report any IOException with a short "copy fail" toast.
 */
package net.torvonia.app.xstapp.developertools;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.torvonia.app.xstapp.R;

public class DevToolsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_tools);
    }


    private File getMessageDbFile() {
        return this.getDatabasePath("message.db");
    }

    /**
     * Streams src into dst in 1024-byte chunks until read reports end of stream; dst is truncated
     * and overwritten. The nested finally blocks close the output before the input, even when a
     * read or write throws.
     */
    public void copyFile(File src, File dst) throws IOException {

        InputStream fins = new FileInputStream(src);
        try {
            OutputStream fous = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fins.read(buf)) > 0) {
                    fous.write(buf, 0, i);
                }
            } finally {
                fous.close();
            }
        } finally {
            fins.close();
        }
    }

    public void saveDB(View view) {

        File sd = Environment.getExternalStorageDirectory();
        File backup = new File(sd, "xstbackup");
        try {
            copyFile(getMessageDbFile(), backup);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "copy fail", Toast.LENGTH_SHORT).show();
        }
    }


    public void importDB(View view) {

        File sd = Environment.getExternalStorageDirectory();
        File backup = new File(sd, "xstbackup");

        try {
            // The copy overwrites the live database file in place, so the backup file must already
            // exist.
            copyFile(backup, getMessageDbFile());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "copy fail", Toast.LENGTH_SHORT).show();
        }
    }

}
