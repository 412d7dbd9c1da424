/*
 * Reads netkeeper.log from the app's private files line by line into one text, ending each line
 * with a newline, and shows that text in tv_log.
 */
package com.seltevo.netkeeper.log;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.seltevo.netkeeper.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the app's log, netkeeper.log in the app's files folder.
 */
public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        StringBuilder log = new StringBuilder();
        // try-with-resources closes the reader on every path. When the file is missing or
        // unreadable, the exception's text is shown after whatever was read before the failure.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("netkeeper.log")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            log.append(e.toString());
        }
        ((TextView) findViewById(R.id.tv_log)).setText(log);
    }
}
