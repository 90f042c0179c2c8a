/*
 * Shows the privacy policy page in a WebView with JavaScript enabled, after logging an open event
 * to the Firebase "activities" node. The up button and the back key both leave through
 * onBackPressed, which plays the slide-back animation.
 */
package solvelor.meureservatrio;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrivacyActivity extends AppCompatActivity {

    FirebaseDatabase mFirebaseDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_layout);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference ref = mFirebaseDatabase.getReference().child("activities");

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String CurrentDay = sdf.format(new Date().getTime());
        String fullid = new DeviceData(this).getID();
        Report report = new Report("open_module","privacy_policy",CurrentDay,fullid);

        // push() stores each opening of the screen as a separate record under a generated key.
        ref.push().setValue(report);

        WebView wv = findViewById(R.id.pl_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl("https://www.freeprivacypolicy.com/privacy/view/d15459b1b4fb08ce6608a6f95e7b8ea2");

    }

    /**
     * Reads ANDROID_ID and logs it under the DEVICEID tag before returning it.
     */
    public String getAndroidId(){

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("DEVICEID",androidId);
        return androidId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, so the closing screen uses the slide-back animations
        // instead of the default ones.
        overridePendingTransition(R.anim.slide_back_in, R.anim.slide_back_out);
    }
}
