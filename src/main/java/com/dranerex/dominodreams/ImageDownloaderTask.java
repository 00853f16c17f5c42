package com.dranerex.dominodreams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image in the background and hands it to the listener on the main thread: the
 * bitmap (null when the bytes are no image), or the exception that stopped the download.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

    public interface OnImageDownloadListener {
        void onImageDownloaded(Bitmap bitmap);
        void onImageDownloadError(Exception e);
    }

    private final OnImageDownloadListener _listener;
    private Exception _error;

    public ImageDownloaderTask(OnImageDownloadListener listener) {
        _listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only the first URL is read; with no URL the index error is caught and reported like
            // any other failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // An HTTP error status makes getInputStream throw, so a 404 reaches the error callback
            // rather than giving a null bitmap.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Kept for onPostExecute, which runs on the main thread.
            _error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // An error takes precedence; bytes that decode to no image give onImageDownloaded(null).
        if (_error != null) {
            _listener.onImageDownloadError(_error);
        } else {
            _listener.onImageDownloaded(bitmap);
        }
    }
}
