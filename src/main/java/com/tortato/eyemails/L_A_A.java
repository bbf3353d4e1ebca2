/*
 * Checks that both fields are filled, then posts the user name and password to the login service
 * on a background thread while a progress dialog is shown. The reply is text wrapped in a string
 * element; the code pulls the JSON object out of it or keeps the "-1" marker. On a JSON answer it
 * stores the credentials in private preferences and starts M_S_A with the JSON; on "-1" it shows
 * an error dialog. The field jsonString carries the result from the background step to its return
 * value.
 */
package com.tortato.eyemails;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// this class logs the user in and hands the list of his schools and accounts to M_S_A

public class L_A_A extends AppCompatActivity {

    private static final String URL = "http://school-portal.example/MyWebService.asmx/Login";
    private EditText txtUserName;
    private EditText txtPassword;
    /**
     * Shared by every AsyncLogin started from this activity; each run resets it to "-1" before its
     * request.
     */
    private String jsonString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtUserName = (EditText) findViewById(R.id.txtUserName);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = txtUserName.getText().toString();
                String password = txtPassword.getText().toString();
                // The user name is checked first, so with both fields empty only the user name
                // field shows an error; the task starts only when neither is empty.
                if (username.equals("")) {
                    txtUserName.setError("Enter your user name");
                } else if (password.equals("")) {
                    txtPassword.setError("Enter your password");
                } else {
                    new AsyncLogin(username, password).execute();
                }
            }
        });
    }

    // background task to post the credentials and get the JSON string of the accounts
    private class AsyncLogin extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so it covers
         * exactly the background run.
         */
        private ProgressDialog pDialog;
        private String username;
        private String password;

        public AsyncLogin(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(L_A_A.this);
            pDialog.setMessage("Logging in ...");
            pDialog.setIndeterminate(false);
            // Keeps a tap outside the dialog from dismissing it while the request is still
            // running.
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // "-1" is the default result: it is returned unchanged when the entity is null, when
            // any exception is caught, and when the reply itself carries "-1", so onPostExecute
            // treats all of these alike and shows the wrong-credentials dialog.
            jsonString = "-1";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(URL);
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("UserName", username));
                nameValuePairs.add(new BasicNameValuePair("Password", password));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    InputStream in = httpEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line);
                    }
                    in.close();

                    String Result = builder.toString();

                    // the service answers "-1" inside the <string> element for a wrong user name or password
                    int endIndex = Result.indexOf("</string>");
                    // Example: "<string>-1</string>" gives endIndex 10 and substring(8, 10) =
                    // "-1". If "</string>" is missing, endIndex is -1 and substring throws, which
                    // is caught below and leaves "-1".
                    if (!Result.substring(endIndex - 2, endIndex).equals("-1")) {
                        // Example: for "<string>{"R":[]}</string>" endIndex is 16, the two
                        // characters before it are "]}", and the result is substring(8, 16) =
                        // {"R":[]}.
                        jsonString = Result.substring(Result.indexOf("{"), endIndex);
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace(); // a reply without the expected markers
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // result cannot be null here, since jsonString starts as "-1" and is only replaced by
            // a substring.
            if (result.equals("-1")) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(L_A_A.this);
                dlgAlert.setTitle("Error");
                dlgAlert.setMessage("Wrong user name or password");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.create().show();
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("username", username);
                editor.putString("password", password);
                // apply updates the preferences in memory at once and writes them to disk
                // asynchronously, so the next screen starts without waiting.
                editor.apply();

                Intent intent = new Intent(L_A_A.this, M_S_A.class);
                intent.putExtra("JSONarray", result); // send json string to next Activity
                startActivity(intent);
            }
        }
    }
}
