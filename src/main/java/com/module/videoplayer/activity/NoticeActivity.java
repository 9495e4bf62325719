/*
 * Builds one text block from the NOTICES table and shows it in a single TextView; the action bar's
 * up arrow closes the screen.
 */
package com.module.videoplayer.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import kr.co.erin.videoplayer.R;

/**
 * The open-source notices: each library the app uses, with its licence.
 */
public class NoticeActivity extends AppCompatActivity {
    /**
     * Each row is a name followed by its licence, and pairs are separated by blank lines.
     */
    private static final String[][] NOTICES = {
            {"AndroidX (AppCompat, RecyclerView, Fragment, Core, Annotation)", "Apache License 2.0"},
            {"juniversalchardet", "Mozilla Public License 1.1"},
            {"FFmpeg", "GNU Lesser General Public License 2.1"},
            {"HorizontalWheelView", "Apache License 2.0"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        StringBuilder text = new StringBuilder();
        for (String[] notice : NOTICES) {
            // Every pair ends in two newlines; trim() removes those after the last pair.
            text.append(notice[0]).append('\n').append(notice[1]).append("\n\n");
        }
        ((TextView) findViewById(R.id.notice_tv_text)).setText(text.toString().trim());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
