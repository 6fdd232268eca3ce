/*
 * Sets the WDMM green LED view's alpha to a quarter opacity when run.
 */
package com.example.ti.wdmm;

class AlphaDimTask implements Runnable
{
    final WDMM wdmm;

    AlphaDimTask(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    public void run()
    {
        wdmm.greenLed.setAlpha(0.25f);
    }
}
