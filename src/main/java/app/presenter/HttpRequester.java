/*
 * Performs a blocking HTTP GET and returns the response body as one string, or null when any step
 * fails. fetchUrl opens the connection and hands its input stream to readStream, which gathers the
 * lines. readStream rethrows read errors, and fetchUrl catches and prints every exception, so a
 * caller only ever sees a null result. It must run off the main thread, since each call blocks
 * until the body is read.
 */
package app.presenter;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequester {

    /**
     * Lines are concatenated without separators, so newlines are dropped. available() only sizes
     * the initial buffer. A read error is printed and thrown again, so no partial text is returned.
     */
    private String readStream(InputStream inputStream) throws Exception {
        StringBuilder textBuilder = new StringBuilder(inputStream.available());
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                textBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return textBuilder.toString();
    }

    public String fetchUrl(String urlString) {
        // Stays null unless readStream returns, so an exception at any earlier step makes the
        // method return null.
        String responseText = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            // HttpURLConnection throws from getInputStream when the status is an error such as
            // 404, so error bodies are never read and the result is null.
            inputStream = urlConnection.getInputStream();
            String text = readStream(inputStream);
            responseText = text;
            Log.d("response", text);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected even if the stream was never opened.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                    // If disconnect throws, the stream close is skipped and the exception is only
                    // printed.
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return responseText;
    }
}
