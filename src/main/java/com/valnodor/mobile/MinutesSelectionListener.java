/*
 * Links a spinner of preset minute values to a text field. A non-negative preset is written into
 * the field and locks it, while a negative entry enables the field for a custom number. pos
 * indexes minutes, so the array must follow the spinner's item order.
 */
package com.valnodor.mobile;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class MinutesSelectionListener implements AdapterView.OnItemSelectedListener {
    final int[] minutes;
    final EditText max;
    final MainActivity owner;
    MinutesSelectionListener(final MainActivity activity, final int[] minutes, final EditText max) {
        this.minutes = minutes;
        this.max = max;
        this.owner = activity;
    }

    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        if(minutes[pos] >= 0) { max.setText(minutes[pos] + ""); }
        max.setEnabled(minutes[pos] < 0);
    }
    @Override public void onNothingSelected(AdapterView<?> p) { }
}
