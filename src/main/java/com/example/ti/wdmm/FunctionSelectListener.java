package com.example.ti.wdmm;

import android.view.View;
import android.widget.AdapterView;

class FunctionSelectListener implements AdapterView.OnItemSelectedListener
{
    final WDMM wdmm;

    FunctionSelectListener(WDMM wdmm)
    {
        super();
        this.wdmm = wdmm;
    }

    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
    {
        String thisPick = parent.getItemAtPosition(pos).toString();

        // Cases match the spinner's display text exactly. Text with no case leaves
        // topGraphSelection and the graph visibility unchanged.
        switch (thisPick)
        {
            case "DC":
                // Record the new parameter for the top graph.
                wdmm.topGraphSelection = "DC";
                // Show the top graph.
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "AC":
                // Record the new parameter for the top graph.
                wdmm.topGraphSelection = "AC";
                // Show the top graph.
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "AC+DC":
                // Record the new parameter for the top graph.
                wdmm.topGraphSelection = "AC+DC";
                // Show the top graph.
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
            // "(No Selection)" is the only choice that hides the top graph; every other case shows
            // it.
            case "(No Selection)":
                // Record that nothing is selected for the top graph.
                wdmm.topGraphSelection = "(No Selection)";
                // Hide the top graph.
                wdmm.topGraphLayout.setVisibility(View.GONE);
                break;
            // The fuel-gauge choices only record the selection and show the graph, the same as DC
            // and AC.
            case "Remaining Capacity":
                wdmm.topGraphSelection = "Remaining Capacity";
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "State of Charge":
                wdmm.topGraphSelection = "State of Charge";
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "Fuel Gauge Voltage":
                wdmm.topGraphSelection = "Fuel Gauge Voltage";
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "Fuel Gauge Average Current":
                wdmm.topGraphSelection = "Fuel Gauge Average Current";
                wdmm.topGraphLayout.setVisibility(View.VISIBLE);
                break;
        }
        // This runs after every selection, including text that matched no case.
        wdmm.topChart.s();
    }

    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
