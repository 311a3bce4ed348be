/*
 * Inflates the session selection layout; the activity itself keeps no state and registers no
 * listeners or result handling.
 */
package net.torvonia.app.xstapp.messagelist;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.torvonia.app.xstapp.R;

public class SessionSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_select);
    }

}
