/*
 * Picks the help page name from the intent's code and hands it to a HelpWebFragment placed in
 * fg_help.
 */
package com.seltevo.netkeeper.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.seltevo.netkeeper.R;
import com.seltevo.netkeeper.fragments.HelpWebFragment;

import java.io.IOException;
import java.util.Arrays;

/**
 * Shows the bundled help page for the error code it was given: helps/CODE.html where the app
 * ships one, else helps/help.html.
 */
public class HelpActivity extends FragmentActivity {
    public static final String EXTRA_HELPCODE = "EXTRA_HELPCODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        String code = getIntent().getStringExtra(EXTRA_HELPCODE);
        String page = null;
        try {
            // The code is used only when helps lists CODE.html; for example, code 1104 needs
            // helps/1104.html. A missing code, a missing file or a failed asset listing leaves
            // page null, and the fragment gets it as is.
            if (code != null && Arrays.asList(getAssets().list("helps")).contains(code + ".html")) {
                page = code;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fg_help, HelpWebFragment.newInstance(page, null)).commit();
    }
}
