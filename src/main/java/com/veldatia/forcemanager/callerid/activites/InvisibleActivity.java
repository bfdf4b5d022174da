package com.veldatia.forcemanager.callerid.activites;

import android.app.Activity;
import android.os.Bundle;

import com.veldatia.forcemanager.callerid.R;

public class InvisibleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sends the whole task to the back straight after creation, so nothing stays on screen.
        moveTaskToBack(true);
    }
}
