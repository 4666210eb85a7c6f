package com.lorlelia.app.interfaces.services;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorlelia.app.ChangeCallerID;
import com.lorlelia.app.BuildConfig;
import com.lorlelia.app.R;
import com.lorlelia.app.interfaces.activities.MainActivity;
import com.lorlelia.app.interfaces.activities.TabWidget;
import com.lorlelia.app.utils.AccountHelper;
import com.lorlelia.app.utils.BMHelper;
import com.lorlelia.app.utils.Log;
import com.lorlelia.app.utils.PhoneNumberHelper;
import com.lorlelia.app.utils.Preferences;
import com.lorlelia.app.webservice.NetDataAccessManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Receives push messages, turns data payloads into notifications and registers refreshed tokens
 * with the backend.
 */
public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Log.information("From: " + message.getFrom());

        // Only data payloads produce a notification here; a notification payload is only logged.
        if (message.getData().size() > 0) {
            android.util.Log.i("MessagingService", "onMessageReceived. Data: \n" + message.getData().toString());
            sendNotification(message.getData());
        }

        if (message.getNotification() != null) {
            android.util.Log.i("MessagingService", "onMessageReceived. Notification: \n" + message.getNotification().getBody());
        }
    }

    private void sendNotification(Map<String, String> data) {

        String title = data.get("title");
        String notificationText = data.get("body");
        String pushType = data.get("push_type");
        String url = data.get("url");
        String attachmentUrl = data.get("attachment_url");

        Intent intent;
        // The tap target depends on state: MainActivity before the app has started, otherwise
        // TabWidget once the caller id is verified, or ChangeCallerID if it is not.
        if (!Preferences.getIsAppStarted(getApplicationContext())) {
            intent = new Intent(this, MainActivity.class);
        } else {
            boolean isCallerIdVerified = Preferences.getIsCallerIdVerified(getApplicationContext());
            if (isCallerIdVerified)
                intent = new Intent(this, TabWidget.class);
            else
                intent = new Intent(this, ChangeCallerID.class);
        }

        intent.putExtra("title", title);
        intent.putExtra("body", notificationText);
        intent.putExtra("push_type", pushType);
        // The url extra is forwarded only for push_type "3" and only when it is non-empty.
        if (pushType != null && pushType.equals("3")) {
            if (url != null && !url.isEmpty()) {
                intent.putExtra("url", url);
            }
        }

        if (!BMHelper.IsStringNullOrEmpty(attachmentUrl)) {
            intent.putExtra("attachment_url", attachmentUrl);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent and
        // replaces its extras, so an older notification opens with the newest message's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // supporting for android O version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("012", "012global", NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.YELLOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (manager != null)
                manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "012");
        // Lights: 500 ms on, 1500 ms off.
        notification.setLights(Color.CYAN, 500, 1500)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.global012_push_notification))
                .setContentText(notificationText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText).setBigContentTitle(title))
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // The image download runs synchronously before notify; if it fails the bitmap is null and
        // the notification is posted without a picture.
        if (!BMHelper.IsStringNullOrEmpty(attachmentUrl)) {
            Bitmap bitmap = getBitmapFromUrl(attachmentUrl);
            notification.setLargeIcon(bitmap);
            notification.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }

        // Id 0 means each push replaces the previous push notification.
        if (manager != null)
            manager.notify(0, notification.build());

        // The SMS polling is started only when customer SMS is enabled and a token is stored; any
        // exception, including from TabWidget.getInstance(), is caught so the notification is
        // unaffected.
        try {
            String registrationTokenId = Preferences.getWsRegistrationTokenID(getApplicationContext());
            if (Preferences.isCustomerSMSEnabled(this) && !registrationTokenId.isEmpty())
                TabWidget.getInstance().startPullingSMS(30L);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure; the cast requires an https URL, and an http URL fails the cast
     * and gives null.
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            bitmap = createScaledImageToSaveMemory(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private Bitmap createScaledImageToSaveMemory(InputStream inputStream) {
        Bitmap resizedPhoto = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, a quarter of the pixels;
            // for example 1200x800 becomes 600x400.
            o.inSampleSize = 2;
            resizedPhoto = BitmapFactory.decodeStream(inputStream, null, o);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resizedPhoto;
    }

    /**
     * Registers the new token under the stripped caller id and the account name, "" when there is
     * no account, then stores the token with the current app version.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        Account account = AccountHelper.getAccount(this);
        String accountName = account != null ? account.name : "";
        registerDevice(token, PhoneNumberHelper.stripSeparatorsWithoutPlusCharacter(AccountHelper.getCallerID(this)), accountName);
        Preferences.storeGCMRegistrationTokenId(this, token, Preferences.getCurrentAppVersion(this));
        super.onNewToken(token);
    }

    private void registerDevice(String token, String phoneNumber, String accountName) {

        NetDataAccessManager.getInstance().registerDevice(phoneNumber, token, String.format("%s (%s)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), new NetDataAccessManager.IOnResponseReceivedListener() {
            @Override
            public void onFailure(@NonNull Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onSuccess(@NonNull String content) {
                Log.information(content);
            }
        });
    }
}
