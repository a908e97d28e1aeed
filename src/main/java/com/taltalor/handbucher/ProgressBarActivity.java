/*
 * Activity whose only work is showing the progress_bar layout.
 */
package com.taltalor.handbucher;

import android.app.Activity;
import android.os.Bundle;

import com.taltalor.library.R;

public class ProgressBarActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_bar);
    }
}
