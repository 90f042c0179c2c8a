/*
 * Finishes itself at once in onCreate, so starting it shows no screen of its own.
 */
package solvelor.meureservatrio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();

    }

}
