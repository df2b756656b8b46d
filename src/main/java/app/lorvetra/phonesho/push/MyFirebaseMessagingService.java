/*
 * Turns each Firebase data message into a system notification and, after posting it, enqueues a
 * one-time MyWorker job. Tapping the notification opens MainWeb with the message's url as an
 * extra. On a new registration token, the token is saved in shared preferences under
 * FIREBASE_TOKEN and posted with the saved login token to the RetrofitProvider endpoint. The reply
 * is only logged.
 */
package app.lorvetra.phonesho.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.lorvetra.phonesho.R;
import app.lorvetra.phonesho.activities.MainWeb;
import app.lorvetra.phonesho.connection.retrofit.RetrofitProvider;
import app.lorvetra.phonesho.models.ResponseModel;
import app.lorvetra.phonesho.utils.App;
import app.lorvetra.phonesho.utils.KeyWords;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only data payloads are handled; a message without data fields produces nothing here.
        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String subtitle = data.get("subtitle");
            String message = data.get("message");
            String url = data.get("url");
            Log.i("test-firebase", "onMessageReceived: url: " + url);
            // The id must be present and numeric, or parseInt throws and no notification is shown.
            // It serves as both the PendingIntent request code and the notification id.
            int id = Integer.parseInt(data.get("id"));
            String channel = data.get("channel");
            sendNotification(message, url, title, subtitle, id, channel);
            scheduleJob();
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        Log.i("test-firebase", "onNewToken: " + s);
        // Saved before the upload, so the preference holds the token even if the request fails.
        App.getShared().edit().putString(KeyWords.FIREBASE_TOKEN.name(), s).apply();
        sendRegistrationToServer(s);
        super.onNewToken(s);
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(getApplicationContext())
                .beginWith(work)
                .enqueue();
    }

    private void handleNow() {
    }

    /**
     * Static so it can be called without a service instance. Sends the saved TOKEN, or an empty
     * string when none is stored.
     */
    public static void sendRegistrationToServer(String token) {
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("request", "update_fb_token");
        hashMap.put("fb_token", token);
        hashMap.put("token", App.getShared().getString(KeyWords.TOKEN.name(), ""));

        final Call<ResponseModel> call = RetrofitProvider.getApi().post(hashMap);
        call.enqueue(new Callback<ResponseModel>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                Log.i("test-firebase", "sendRegistrationToServer: onResponse: response: " + response.toString());
                Log.i("test-firebase", "sendRegistrationToServer: onResponse: body: " + String.valueOf(response.body()));
                // Three outcomes: HTTP success with status 1, a non-2xx HTTP code, or HTTP success
                // with any other status.
                if (response.isSuccessful() && response.body().getStatus() == 1) {
                    Log.i("test-firebase", "sendRegistrationToServer: onResponse:OK jsonResponse: " + response.body().getResponse());
                } else if (!response.isSuccessful()) {
                    Log.i("test-firebase", "sendRegistrationToServer: onResponse: responseCode: " + response.code());
                } else if (response.body().getStatus() != 1) {
                    Log.i("test-firebase", "sendRegistrationToServer: onResponse: status !=1");
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                // Network or parse failures are only logged, and the token is not resent.
                Log.i("test-firebase", "sendRegistrationToServer: onFailure: " + t.getMessage());
            }
        });
    }

    private void sendNotification(String message, String url, String title, String subtitle, int id, String channel) {
        Intent intent = new Intent(this, MainWeb.class);
        intent.putExtra(KeyWords.URL.name(), url);
        // CLEAR_TOP: if MainWeb is already in the task, the activities above it are closed and it
        // receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A distinct request code per id keeps a separate PendingIntent, with its own url extra,
        // for each notification. ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Priority matters only below Android O; from O on, the channel's importance controls how
        // the notification is shown.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channel)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setSubText(subtitle)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must run before notify on O and later. Creating a channel whose id already exists
            // leaves its importance unchanged.
            notificationManager.createNotificationChannel(new NotificationChannel(channel, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A later message with the same id replaces this notification.
        notificationManager.notify(id, notificationBuilder.build());

    }
}
