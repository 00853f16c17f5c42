/*
 * Turns incoming Firebase data messages into one system notification and forwards each new
 * registration token to Unity. onMessageReceived resets the per-message state, builds the tap
 * intent, stores the title and text, and starts up to two image downloads. Each download listener
 * fills in or clears its slot and then calls TryDisplayNotification. TryDisplayNotification waits
 * until every requested image has arrived or failed before calling DisplayNotification. Tokens
 * reach Unity from onNewToken or requestRefreshToken and are cached in a static field for
 * getStaticToken.
 */
package com.dranerex.dominodreams;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold the message currently being assembled; they are shared between
 * onMessageReceived and the download callbacks, and a later message resets them.
 */
public class DominoMessagingService extends FirebaseMessagingService {

    /**
     * Keys read from the message data map. The extra key holds a JSON string whose
     * CONTENT_EXTRA_IMAGE_URL entry names the expanded picture, and CONTENT_IMAGE_URI names the
     * large-icon image.
     */
    private static final String CONTENT_TITLE = "t";
    private static final String CONTENT_TEXT = "a";
    private static final String CONTENT_EXTRA = "extra";
    private static final String CONTENT_URI = "uri";
    private static final String CONTENT_EXTRA_IMAGE_URL = "appboy_image_url";
    private static final String CONTENT_IMAGE_URI = "ab_li";

    /**
     * The channel id is passed both to createNotificationChannel and to the builder, so the two
     * uses must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "domino_channel0";
    private static final String NOTIFICATION_CHANNEL_NAME = "Domino Dreams";
    /**
     * Drawables are looked up by name at runtime with getIdentifier, so these names must match
     * drawable resource names.
     */
    private static final String NOTIFICATION_ICON_SMALL = "notification_small";
    private static final String NOTIFICATION_ICON_LARGE = "notification_large";
    private static final String DRAWABLE_IDENTIFIER = "drawable";

    /**
     * Holds the last token from either onNewToken or requestRefreshToken; it is static so
     * getStaticToken works without a service instance.
     */
    private static String _receivedToken;

    private Intent _notificationIntent;
    private String _notificationTitle;
    private String _notificationContent;

    /**
     * A set flag means an image was requested, and while its bitmap is still null
     * TryDisplayNotification waits. A failed download clears the flag, so the notification is
     * still shown without that image.
     */
    private boolean _hasCustomIcon;
    private boolean _hasCustomExpandableImage;
    private Bitmap _customIcon;
    private Bitmap _customExpandableImage;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Messages without a data payload are ignored here, so a notification-only message
        // produces nothing from this method.
        if (message.getData().size() > 0) {
            Map<String, String> messageData = message.getData();

            // Clears state left from the previous message before any download for this one starts.
            _hasCustomIcon = false;
            _hasCustomExpandableImage = false;
            _customIcon = null;
            _customExpandableImage = null;

            // Without a uri, a tap opens the main activity, and FLAG_ACTIVITY_CLEAR_TOP clears
            // activities above an existing instance. With a uri, the system routes the link to
            // whichever app handles it.
            if(!messageData.containsKey(CONTENT_URI)) {
                _notificationIntent = new Intent(this, DominoMainActivity.class);
                _notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                _notificationIntent = new Intent(Intent.ACTION_VIEW);
                _notificationIntent.setData(Uri.parse(messageData.get(CONTENT_URI)));
            }

            // The whole data map travels with the intent as JSON under notification_data, so the
            // opened screen can read every key.
            String jsonMessageData = new JSONObject(messageData).toString();
            _notificationIntent.putExtra("notification_data", jsonMessageData);

            // Missing keys give a null title or text, and the notification is still built.
            _notificationTitle = messageData.get(CONTENT_TITLE);
            _notificationContent = messageData.get(CONTENT_TEXT);

            // The flag is set before the download starts. Malformed extra JSON or a missing image
            // key throws JSONException, which clears the flag again so display does not wait.
            if(messageData.containsKey(CONTENT_EXTRA)) {
                _hasCustomExpandableImage = true;
                try {

                    JSONObject extraJson = new JSONObject(messageData.get(CONTENT_EXTRA));
                    String imageUrl = extraJson.getString(CONTENT_EXTRA_IMAGE_URL);
                    new ImageDownloaderTask(GenerateImageDownloadListener(false)).execute(imageUrl);

                } catch (JSONException e) {
                    _hasCustomExpandableImage = false;
                    System.out.println("DominoMessagingService - error downloading the image!");
                    e.printStackTrace();
                }
            }

            // The large-icon URL is taken from the map as it is, with no JSON parsing.
            if(messageData.containsKey(CONTENT_IMAGE_URI)) {
                _hasCustomIcon = true;
                String imageUrl = messageData.get(CONTENT_IMAGE_URI);
                new ImageDownloaderTask(GenerateImageDownloadListener(true)).execute(imageUrl);
            }

            // When no image was requested, the notification is shown at once; otherwise the last
            // download callback shows it.
            if(!_hasCustomIcon && !_hasCustomExpandableImage) {
                TryDisplayNotification();
            }
        }
    }

    /**
     * Runs once directly, or once per finished download. It shows the notification only when each
     * requested image is present or its flag has been cleared. For example, with both images
     * requested and the icon arriving first, the call returns at the second check; when the
     * picture arrives, both checks pass.
     */
    private void TryDisplayNotification() {

        if(_hasCustomIcon && _customIcon == null) {
            return;
        }

        if(_hasCustomExpandableImage && _customExpandableImage == null) {
            return;
        }

        DisplayNotification(_notificationIntent, _notificationTitle, _notificationContent, _customIcon, _customExpandableImage);
    }

    /**
     * Builds a listener bound to one image slot: true for the large icon, false for the expanded
     * picture. A null bitmap and a download error are handled the same way: the slot's flag is
     * cleared so display no longer waits for it.
     */
    private ImageDownloaderTask.OnImageDownloadListener GenerateImageDownloadListener(boolean useForCustomIcon) {
        return new  ImageDownloaderTask.OnImageDownloadListener() {
            @Override
            public void onImageDownloaded(Bitmap bitmap) {
                if(bitmap != null) {
                    if(useForCustomIcon) {
                        _customIcon = bitmap;
                    } else {
                        _customExpandableImage = bitmap;
                    }
                    TryDisplayNotification();
                } else {
                    if(useForCustomIcon) {
                        _hasCustomIcon = false;
                    } else {
                        _hasCustomExpandableImage = false;
                    }
                    System.out.println("DominoMessagingService - error downloading the image!");
                    TryDisplayNotification();
                }
            }

            @Override
            public void onImageDownloadError(Exception e) {
                if(useForCustomIcon) {
                    _hasCustomIcon = false;
                } else {
                    _hasCustomExpandableImage = false;
                }
                System.out.println("DominoMessagingService - error downloading the image!");
                TryDisplayNotification();
            }
        };
    }

    private void DisplayNotification(Intent intent, String title, String text, Bitmap customIcon, Bitmap expandableImage) {

        // With FLAG_UPDATE_CURRENT, a matching pending intent that already exists takes this
        // intent's extras instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int resourceIdSmall = getResources().getIdentifier(NOTIFICATION_ICON_SMALL, DRAWABLE_IDENTIFIER, getPackageName());
        int resourceIdLarge = getResources().getIdentifier(NOTIFICATION_ICON_LARGE, DRAWABLE_IDENTIFIER, getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(getResources(), resourceIdLarge);

        // A downloaded icon replaces the bundled large icon.
        if(customIcon != null) {
            icon = customIcon;
        }

        // Channel registration is required on Android 8.0 (O) and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, and the call keeps any importance
            // the user has changed.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // setAutoCancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(resourceIdSmall)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent);

        if(expandableImage != null) {
            // Passing null to bigLargeIcon hides the large icon while the notification is
            // expanded, so only the picture shows.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(expandableImage).bigLargeIcon((Bitmap) null));
        }

        // Because the id is always 0, each new notification replaces the one shown before.
        notificationManager.notify(0, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The token is sent to the Unity object FirebaseTokenProxyReceiver through its
        // OnReceiveToken method before it is cached.
        UnityPlayer.UnitySendMessage("FirebaseTokenProxyReceiver", "OnReceiveToken", token);
        _receivedToken = token;
    }

    /**
     * Returns null until a token has been received in this process.
     */
    public static String getStaticToken() {
        return _receivedToken;
    }

    /**
     * Asks Firebase for the current token asynchronously. Only on success is the token sent to
     * Unity and cached; no failure listener is attached, so a failed request sends nothing.
     */
    public static void requestRefreshToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            UnityPlayer.UnitySendMessage("FirebaseTokenProxyReceiver", "OnReceiveToken", token);
            _receivedToken = token;
        });
    }
}
