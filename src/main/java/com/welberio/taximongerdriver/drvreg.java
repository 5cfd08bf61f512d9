/*
 * An Android activity that declares fields for form text inputs and spinners, plus static strings;
 * its onCreate only passes the saved state to the superclass.
 */
package com.welberio.taximongerdriver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

public class drvreg extends Activity {
    /**
     * Static, so these three values are shared by every instance of the activity and persist
     * across instances within the process.
     */
    private static String strURL;
    private static String DrvKey;
    private static String DrvIMEI ;
    private String strTask ;

    private EditText txtIC;
    private EditText txtName;
    private EditText txtAddress;
    private EditText txtPhone;
    private Spinner optTaxiCo;
    private EditText txtPlate;
    private EditText txtPSV;
    private Spinner optTaxiType;
    private Spinner optCarType;
    private EditText txtUsername;
    private EditText txtGmail;
    private MyGlobal globalVar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this call; skipping it makes the framework throw
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);
    }

}
