/*
 * Shows the about screen and, each time the activity is created, records an open_module/about
 * Report under the Firebase activities node with a minute-precision timestamp and the device's
 * ANDROID_ID. The action-bar up arrow is routed to the normal back navigation.
 */
package solvelor.meureservatrio;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends AppCompatActivity {

     FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = mFirebaseDatabase.getReference().child("activities");

        Date d = new Date();
        // Day-month-year with 24-hour time; this text form sorts by day first, not
        // chronologically.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String formattedDate = sdf.format(d.getTime());

        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Report report = new Report("open_module","about",formattedDate,deviceId);
        // push() adds a new child under a generated key, so each opening adds an entry instead of
        // replacing an earlier one.
        reference.push().setValue(report);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }
}
