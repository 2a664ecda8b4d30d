/*
 * Sends one JSON POST and passes the result back to the caller. postData stores the url and the
 * callback and calls execute, doInBackground runs the request on a worker thread, and
 * onPostExecute hands the body, the url and any exception to the callback on the UI thread. An
 * AsyncTask runs only once, so each request needs a new WebClient.
 */
package com.example.cfitd.sag_movil;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Envía un json por POST y entrega la respuesta a quien espera, en el hilo de la interfaz.
 */
public class WebClient extends AsyncTask<String, Void, String> {
    private String url;
    private IAsyncOperationWait callback;
    private Exception error;

    public void postData(String url, String json, IAsyncOperationWait callback) {
        this.url = url;
        this.callback = callback;
        execute(json);
    }

    @Override
    protected String doInBackground(String... json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json[0].getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an exception, so the callback gets a null body
                // and an error whose message carries the code and the url.
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are joined with \n, so line endings come out as \n and a trailing newline
                // is dropped.
                return in.lines().collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            // The error is written on the worker thread and read in onPostExecute; AsyncTask runs
            // the two in that order.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        // Exactly one of body and error is non-null.
        callback.StopWaiting(body, url, error);
    }
}
