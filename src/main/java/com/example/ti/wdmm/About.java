/*
 * Inflates R.layout.about as the activity's whole content in onCreate; it keeps no state and
 * handles no input.
 */
package com.example.ti.wdmm;

import android.app.Activity;
import android.os.Bundle;

import app.wdmm.ti.wdmm_v1.R;

/**
 * Shows the app's name and version.
 */
public class About extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
