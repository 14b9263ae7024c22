/*
 * Reformats the digits of an EditText into 3-3-rest groups while the user types, so 5551234567
 * becomes 555 123 4567. afterTextChanged strips the spaces and regroups only when the digit count
 * has grown since the last pass, which is kept in previousValue. It then puts the cursor at the
 * end.
 */
package com.lanmevia.payment.view.custom;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MobileNumberFormat implements TextWatcher {
    private String previousValue;
    private EditText view;


    public MobileNumberFormat(EditText view) {
        // Starting at length one means the first typed character does not trigger regrouping,
        // which a single digit does not need.
        this.view = view; previousValue = new String(" ");
    }

    private String addSpace(String s, int pos) {
        String txt = new String();
        char[] ca = s.toCharArray();
        for(int i = 0; i < ca.length; i++) {
            if(pos == i) txt += " ";
            txt += ca[i];
        }
        return txt;
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    private String removeSpace(String s, int pos) {
        String txt = new String();
        char[] ca = s.toCharArray();
        for(int i = 0; i < pos; i++) {
            txt += ca[i];
        }
        return txt;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String txt = s.toString().replaceAll(" ","");
        if(previousValue.length() < txt.length()){
            char[] ca = txt.toCharArray();
            String newTxt = "";
            // Group the digits as 3-3-rest by inserting spaces before the 4th and 7th digit
            for(int i = 0; i < ca.length; i++) {
                if(i == 3 || i == 6) newTxt = newTxt + " "+ca[i];
                else newTxt = newTxt + ca[i];
            }
            // Stored before setText, which calls afterTextChanged again; that nested pass sees
            // equal lengths and skips regrouping.
            previousValue = newTxt.replaceAll(" ","");
            view.setText(newTxt);
        }
        view.setSelection(view.getText().toString().length());
        previousValue = view.getText().toString().replaceAll(" ","");

    }

}
