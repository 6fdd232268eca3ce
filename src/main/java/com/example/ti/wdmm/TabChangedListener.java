/*
 * Passes each TabHost tab switch on to the WDMM activity given at construction, which must not be
 * null, since every switch calls it.
 */
package com.example.ti.wdmm;

import android.widget.TabHost;

class TabChangedListener implements TabHost.OnTabChangeListener
{
    final WDMM wdmm;

    TabChangedListener(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    /**
     * onPrepareOptionsMenu builds the menu for the current tab, so each change rebuilds it.
     */
    public void onTabChanged(String tabId)
    {
        wdmm.invalidateOptionsMenu();
    }
}
