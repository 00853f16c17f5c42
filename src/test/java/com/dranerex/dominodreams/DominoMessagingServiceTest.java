/*
 * Tests how DominoMessagingService turns data messages into notifications, using Robolectric. Each
 * test starts the service and a local HTTP server that serves two bundled drawables, a body that
 * is no image, and a 404. Messages go in as RECEIVE intents through handleIntent. Image downloads
 * run on other threads, so tests wait with awaitNotification, which idles the main looper and
 * polls the shadow NotificationManager. A new token is checked through the log line the
 * UnityPlayer stub writes.
 */
package com.dranerex.dominodreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * NATIVE graphics mode decodes the real PNG bytes, so the bitmap widths checked below are the
 * images' actual sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DominoMessagingServiceTest {

    /** notification_large is 64 px; Android scales a large icon down to 48 px. */
    private static final int BUNDLED_ICON_WIDTH = 48;

    private DominoMessagingService service;
    private NotificationManager notificationManager;
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(DominoMessagingService.class);
        notificationManager = service.getSystemService(NotificationManager.class);
        // Port 0 lets the system pick a free port, which is read back into baseUrl once the server
        // starts; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/icon.png", drawableBytes("notification_small"), 200);
        serve("/picture.png", drawableBytes("notification_large"), 200);
        // These bytes are no image, so decoding them yields a null bitmap rather than an
        // exception.
        serve("/text", "no image".getBytes(), 200);
        // HttpURLConnection.getInputStream throws for a 404 status, so this path exercises a
        // failed download rather than an undecodable one.
        serve("/missing", new byte[0], 404);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void dataMessageBecomesNotificationOpeningTheMainActivity() throws Exception {
        // The message has no ab_li key, so the large icon is expected to be the bundled one; level
        // is an arbitrary extra key that must still reach the tap intent.
        receive("t", "Daily bonus", "a", "Come back", "level", "7");

        Notification notification = awaitNotification("Daily bonus");
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("domino_channel0", notification.getChannelId());
        assertEquals(resourceId("notification_small"), notification.getSmallIcon().getResId());
        assertEquals(BUNDLED_ICON_WIDTH, notification.getLargeIcon().getBitmap().getWidth());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // getSavedIntent gives the Intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DominoMainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The whole message, including keys the notification itself ignores, is expected as one
        // JSON string under notification_data.
        JSONObject data = new JSONObject(tap.getStringExtra("notification_data"));
        assertEquals("Daily bonus", data.getString("t"));
        assertEquals("7", data.getString("level"));
    }

    @Test
    public void messageWithUriOpensItAndMessageWithoutDataShowsNothing() throws Exception {
        // With no extras, one idle pass is enough to show that nothing was posted.
        receive();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // A uri key is expected to switch the tap target from the main activity to an ACTION_VIEW
        // of that address.
        receive("t", "Event", "uri", "https://example.com/event");
        Intent tap = shadowOf(awaitNotification("Event").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://example.com/event"), tap.getData());
    }

    @Test
    public void downloadedImagesBecomeLargeIconAndBigPicture() throws Exception {
        receive("t", "New tiles", "ab_li", baseUrl + "/icon.png",
                "extra", "{\"appboy_image_url\": \"" + baseUrl + "/picture.png\"}");

        Notification notification = awaitNotification("New tiles");
        // The image served for ab_li is notification_small. A width of 24 differs from the 48 of
        // the bundled fallback, which shows the downloaded bitmap was used.
        assertEquals(24, notification.getLargeIcon().getBitmap().getWidth());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The big picture keeps the full 64 px of notification_large, unlike a large icon.
        assertEquals(64, picture.getWidth());
    }

    @Test
    public void failedDownloadsAndBadExtraDropOnlyTheImage() throws Exception {
        // Both downloads fail in different ways: a 404 for the icon and a non-image body for the
        // picture. The notification must still appear, with the bundled icon and no picture.
        receive("t", "Error status and no image", "ab_li", baseUrl + "/missing",
                "extra", "{\"appboy_image_url\": \"" + baseUrl + "/text\"}");
        Notification notification = awaitNotification("Error status and no image");
        assertEquals(BUNDLED_ICON_WIDTH, notification.getLargeIcon().getBitmap().getWidth());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // Extra text that is not JSON must only drop the picture, not the notification.
        receive("t", "Bad extra", "extra", "{not json");
        assertNull(awaitNotification("Bad extra").extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void newTokenReachesUnity() {
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));

        assertEquals("token-1", DominoMessagingService.getStaticToken());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the last log line is read, since earlier code may also log under this tag.
        assertEquals("UnitySendMessage(FirebaseTokenProxyReceiver, OnReceiveToken, token-1)", logs.get(logs.size() - 1).msg);
    }

    /** Delivers a data message as Google Play services does: string extras on a RECEIVE intent. */
    private void receive(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The arguments are read as key, value pairs. An odd count runs past the array end and
        // throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.handleIntent(intent);
    }

    /** Runs the main looper until the shown notification has the title; downloads run on their own threads. */
    private Notification awaitNotification(String title) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, before failing. Only the
        // first shown notification is checked against the title.
        for (int i = 0; i < 500; i++) {
            // Idling runs whatever the download threads have posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
            if (!shown.isEmpty() && title.equals(shown.get(0).extras.getString(Notification.EXTRA_TITLE))) {
                return shown.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification titled " + title);
    }

    private int resourceId(String drawable) {
        // getIdentifier returns 0 for an unknown name, and openRawResource then fails.
        return service.getResources().getIdentifier(drawable, "drawable", service.getPackageName());
    }

    private byte[] drawableBytes(String drawable) throws Exception {
        try (InputStream input = service.getResources().openRawResource(resourceId(drawable))) {
            return input.readAllBytes();
        }
    }

    private void serve(String path, byte[] body, int status) {
        server.createContext(path, exchange -> {
            // A length of -1 tells HttpServer to send no body, whereas 0 would mean a chunked body
            // of any length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
