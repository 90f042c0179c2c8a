/*
 * Turns each incoming push message's data map into a system notification. onMessageReceived sets
 * the "prefs" store and context first, then showNotification drops messages by goal or by a
 * per-type switch and builds the notification text from HTML. It also attaches a pending intent
 * that opens MenuActivity with MessageReceiver on top, carrying the message fields. Notifications
 * are tagged by their type, so each type shows at most one at a time.
 */
package solvelor.meureservatrio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    SharedPreferences mPrefs;
    Context context;
    FirebaseAuth mFirebaseAuth;
    FirebaseUser mFirebaseUser;

    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference mFirebaseReference;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Both fields must be set before showNotification runs, because it reads mPrefs for the
        // per-type switch and uses context for the receiver intent and the vibrator.
        mPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
        context = this;


        showNotification(data);
    }


    private void showNotification(Map<String, String> data) {
        // Messages whose goal is "Hydro PRO" are not shown here
        String goal = data.get("goal");
        // Prefixing with "" turns a missing goal into the text "null" instead of calling equals on
        // null.
        if ((""+goal).equals("Hydro PRO")) {
            return;
        }

        String message = data.get("message");
        String title = data.get("title");
        String type = data.get("type");
        String payload = data.get("payload");
        Long time = Long.valueOf(data.get("time"));


        // Each message type is a key in "prefs". A type with no stored value counts as enabled, so
        // only an explicit false silences it.
        Boolean state_current_notif = Boolean.valueOf(mPrefs.getBoolean(type, true));
        if (!state_current_notif) {
            return;
        }


        Bitmap lg_icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "str")
                .setLargeIcon(lg_icon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)))
                .setContentText(Html.fromHtml(message))
                .setAutoCancel(true);

        Intent intent_user_mainpage = new Intent(this,MenuActivity.class);
        intent_user_mainpage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent_check = new Intent(context,MessageReceiver.class);

        Bundle b = new Bundle();
        b.putString("payload", payload);
        b.putString("type", type);
        b.putString("message", message);
        b.putString("title", title);
        // The payload, type, message, title and time travel as extras, so MessageReceiver can show
        // the message without the original data map.
        b.putLong("date", time);
        intent_check.putExtras(b);

        // Starts both as one back stack, with MessageReceiver on top and MenuActivity under it.
        // FLAG_ONE_SHOT lets the intent fire only once. The request code is the type, like the
        // notification's tag, so each type has its own intent, and FLAG_UPDATE_CURRENT gives a
        // replacing message of the same type its own extras
        PendingIntent pi = PendingIntent.getActivities(this,(""+type).hashCode(),
                new Intent[]{intent_user_mainpage, intent_check},
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setContentIntent(pi);

        // As a vibration pattern this waits 200 ms and then vibrates 200 ms. It is attached only
        // on devices that report a vibrator.
        long[] pattern = {200,200};
        Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            nb.setVibrate(pattern);
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The type tag plus the fixed id 1 mean a new message of one type replaces the one of that
        // type already shown, while messages of different types stack.
        nm.notify(type, 1,nb.build());
    }
}
