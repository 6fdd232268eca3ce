package com.example.ti.wdmm;

import android.view.View;
import android.widget.AdapterView;

class SecondaryFunctionSelectListener implements AdapterView.OnItemSelectedListener
{
    final WDMM wdmm;

    SecondaryFunctionSelectListener(WDMM wdmm)
    {
        super();
        this.wdmm = wdmm;
    }

    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
    {
        String thisPick = parent.getItemAtPosition(pos).toString();

        // Cases match the spinner's display text exactly. Text with no case leaves
        // bottomGraphSelection and the graph visibility unchanged.
        switch (thisPick)
        {
            case "DC":
                // Record the new parameter for the bottom graph.
                wdmm.bottomGraphSelection = "DC";
                // Show the bottom graph.
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "AC":
                // Record the new parameter for the bottom graph.
                wdmm.bottomGraphSelection = "AC";
                // Show the bottom graph.
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "AC+DC":
                // Record the new parameter for the bottom graph.
                wdmm.bottomGraphSelection = "AC+DC";
                // Show the bottom graph.
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
            // "(No Selection)" is the only choice that hides the bottom graph; every other case
            // shows it.
            case "(No Selection)":
                // Record that nothing is selected for the bottom graph.
                wdmm.bottomGraphSelection = "(No Selection)";
                // Hide the bottom graph.
                wdmm.bottomGraphLayout.setVisibility(View.GONE);
                break;
            // The fuel-gauge choices only record the selection and show the graph, the same as DC
            // and AC.
            case "Remaining Capacity":
                wdmm.bottomGraphSelection = "Remaining Capacity";
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "State of Charge":
                wdmm.bottomGraphSelection = "State of Charge";
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "Fuel Gauge Voltage":
                wdmm.bottomGraphSelection = "Fuel Gauge Voltage";
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
            case "Fuel Gauge Average Current":
                wdmm.bottomGraphSelection = "Fuel Gauge Average Current";
                wdmm.bottomGraphLayout.setVisibility(View.VISIBLE);
                break;
        }
        // This runs after every selection, including text that matched no case.
        wdmm.bottomChart.s();
    }

    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
