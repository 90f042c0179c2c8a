/*
 * Shows a push message opened from its notification. It reads the title, an HTML message body and
 * an epoch-millisecond date from the intent extras into three text views. The action bar's up
 * arrow acts as back.
 */
package solvelor.meureservatrio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a push message opened from its notification (extras put by MessagingService).
 */
public class MessageReceiver extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_receiver);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // Without extras the layout stays empty and none of the fields below are filled.
        if (b == null) {
            return;
        }

        ((TextView) findViewById(R.id.mr_title)).setText(b.getString("title"));
        ((TextView) findViewById(R.id.mr_message)).setText(Html.fromHtml("" + b.getString("message")));
        ((TextView) findViewById(R.id.mr_date)).setText(
                new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(b.getLong("date"))));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here. Any other item returns false so normal menu
        // processing can go on.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
