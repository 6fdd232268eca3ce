package com.example.ti.wdmm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.wdmm.ti.wdmm_v1.R;

@RunWith(RobolectricTestRunner.class)
public class WdmmTest {
    WdmmBoard board;
    ActivityController<WDMM> controller;
    WDMM wdmm;

    @Before
    public void open() {
        board = Phone.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDMM.class);
        intent.putExtra("DEVICE_NAME", "WDMM");
        intent.putExtra("DEVICE_ADDRESS", WdmmBoard.ADDRESS);
        controller = Robolectric.buildActivity(WDMM.class, intent).setup();
        wdmm = controller.get();
    }

    String text(int id) {
        return ((TextView) wdmm.findViewById(id)).getText().toString();
    }

    @Test
    public void connects() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, wdmm.findViewById(R.id.mainLayout).getVisibility());
        assertEquals("1.0", text(R.id.versionNumber));
        board.notify("1f2b", new byte[] {100, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DC " + text(R.id.data_value) + " range " + text(R.id.voltage_range) + " mode " + text(R.id.mode));
    }
}
