/*
 * Builds a GET query from a school id, downloads the reply on a background thread, trims it down
 * to its JSON part and, back on the UI thread, starts E_V_A_C with that JSON and the caller's
 * main_array and title passed through unchanged. The constructor starts the download itself, so
 * creating an instance is the whole call and there is no separate start step. Any failure ends as
 * a null result, which becomes a short toast instead of a new screen.
 */
package com.tortato.eyemails;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fetching a school's events asynchronously, then showing them in E_V_A_C
 */
public class F_E_A {

    /**
     * Ends in "?" so the constructor can append the encoded query directly; each instance appends
     * once, since the field belongs to the instance.
     */
    private String url = "http://school-portal.example/MyWebService.asmx/Getevents?";
    private String main_array;
    private String title;
    private Activity activity;

    public F_E_A(String schoolId, String main_array, String title, Activity activity) {
        this.main_array = main_array;
        this.title = title;
        this.activity = activity;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("SchoolID", schoolId));
        // For a school id of "7" the appended query is "SchoolID=7"; reserved characters in the id
        // are percent-encoded.
        url += URLEncodedUtils.format(nameValuePairs, "utf-8");

        loadEventsASync loadEvents = new loadEventsASync();
        // doInBackground receives the finished address as params[0].
        loadEvents.execute(url);
    }

    public class loadEventsASync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Stays null unless the whole read and the trim succeed, so an empty entity, an I/O
            // error or a reply the trim cannot handle all reach onPostExecute as null.
            String jsonString = null;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(params[0]);
                httpget.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                HttpResponse response = httpClient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    InputStream in = httpEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    // Lines are joined without their line breaks, so the parsed JSON must not
                    // depend on them.
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line);
                    }
                    in.close();
                    jsonString = builder.toString();

                    // the events JSON runs from the first "{" to the first "]}"
                    int startIndex = jsonString.indexOf("{");
                    int endIndex = jsonString.indexOf("]}");
                    // Example: for x{"a":[1]}y the indexes are 1 and 8, giving substring(1, 10) =
                    // {"a":[1]}. If either marker is missing, indexOf returns -1 and substring
                    // throws, which the last catch turns into null.
                    jsonString = jsonString.substring(startIndex, endIndex + 2);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace(); // a reply without events, such as -1
                jsonString = null;
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the UI thread, so the toast and the activity start need no hand-off.
            if (response == null) {
                Toast.makeText(activity, "Could not load the data, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(activity, E_V_A_C.class);
            intent.putExtra("main_array", main_array);
            intent.putExtra("title", title);
            intent.putExtra("events", response);
            activity.startActivity(intent);
        }
    }
}
