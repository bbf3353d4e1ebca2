/*
 * Shows the accounts that a logged-in user holds, grouped under school headings, and opens the
 * notification list for the tapped account. onCreate reads the account records passed in the
 * starting intent, saves them to shared preferences, and builds marraySchools, a copy of the
 * records with a title row inserted before each run of the same school; ListAdapter renders that
 * array. A tap on a non-title row stores the account's user id and category, rebuilds url with its
 * parameters and runs AsyncGetNotifications. That task fetches the server reply off the UI thread
 * and passes the extracted JSON, the tapped record and a label to L_V_N_A. Title positions are
 * recorded in titles only as getView draws them, and the click handler relies on that list to
 * ignore headings.
 */
package com.tortato.eyemails;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.viewbadger.BadgeView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// this class displays a list of distinct schools and users for logged in user

public class M_S_A extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Key of the account array in the JSON handed in by the previous activity; the other TAG_
     * constants are field names inside each account record.
     */
    private static final String TAG_ARRAY = "Recordes";
    private static final String TAG_NAME = "SchoolName";
    private static final String TAG_USERID = "UserID";
    private static final String TAG_CATEGORY = "UserType";
    private static final String TAG_SCHOOLID = "SchoolID";
    /**
     * Prefixes and suffix for row text and for the label passed on; e.g. a Staff record with first
     * name F becomes "Login Staff: F Account".
     */
    private static final String STRING_PARENT = "Login Parent: ";
    private static final String STRING_STAFF = "Login Staff: ";
    private static final String STRING_NORMAL = "Login as ";
    private static final String ACCOUNT = " Account";
    private static final String BASE_URL = "http://notify-host.example//MyWebService.asmx/GetNotificationNew?";
    /**
     * Static, so it is shared by every instance and task; doInBackground resets it before each
     * fetch and returns it as the result.
     */
    private static String jsonString;
    private ListView list;
    /**
     * Account records as received, in server order.
     */
    protected JSONArray arraySchools = new JSONArray();
    /**
     * Display rows: every record of arraySchools plus title rows, each flagged with isTitle; list
     * positions index directly into this array.
     */
    protected JSONArray marraySchools = new JSONArray();
    private String schoolName;
    /**
     * Positions of title rows, appended by getView each time a title is drawn, so a position can
     * appear more than once; the click handler only checks membership.
     */
    protected ArrayList<Integer> titles = new ArrayList<>();
    private TextView txtlink;
    /**
     * Replaced, not appended to, by AddParamsToURl, so each tap yields the base plus that one
     * account's parameters.
     */
    private String url = BASE_URL; // static url for web service, to be attached to request parameters
    private SharedPreferences sharedPreferences;
    /**
     * True for three seconds after the first back press; see onBackPressed.
     */
    private boolean exit;
    /**
     * Set by getView for each drawn user row and set again by the click handler for the three
     * known categories before the fetch starts.
     */
    private String nextLabel;
    private String android_id;
    /**
     * JSON text of the tapped record, forwarded to the next activity.
     */
    private String schoolInf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.eyenotification);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); // get unique ID for user's device
        Log.e("Android", "Android ID : " + android_id);

        Intent intent = getIntent();
        if (intent != null) {
            // getExtras is called without a null check, so the intent must carry extras holding
            // the JSONarray key.
            String array = intent.getExtras().getString("JSONarray"); // recive the list of school and users from previous activity

            // save data of schools and their users to share between activity later on
            sharedPreferences = getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored under "array" so later activities can read the same account list without the
            // intent.
            editor.putString("array", array);
            editor.apply();

            try {
                // If parsing fails arraySchools stays the empty array and the list shows nothing.
                arraySchools = new JSONObject(array).getJSONArray(TAG_ARRAY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // insert a title entry before each run of users belonging to the same school
        try {
            // With an empty array this throws JSONException, caught below, leaving marraySchools
            // empty.
            String school = arraySchools.getJSONObject(0).getString(TAG_NAME);
            // The first title is a copy of record 0 flagged as a title; getView uses only its
            // SchoolName.
            JSONObject title = new JSONObject(arraySchools.getJSONObject(0).toString());
            title.put("isTitle", true);
            marraySchools.put(title);
            // Example: records A1, A2, B1 give i=0 item A1, i=1 item A2, then at i=2 the school
            // changes, so a B title is added and the decrement makes the next pass re-read B1 as
            // an item, giving [A title, A1, A2, B title, B1]. Only adjacent records are compared,
            // so a school that reappears after another gets a second title.
            for (int i = 0; i < arraySchools.length(); i++) {
                if (school.equals(arraySchools.getJSONObject(i).get(TAG_NAME))) {
                    // Records are copied through toString so adding isTitle leaves arraySchools
                    // unchanged.
                    JSONObject tmp = new JSONObject(arraySchools.getJSONObject(i).toString());
                    tmp.put("isTitle", false);
                    marraySchools.put(tmp);
                } else {
                    // Switch the current school so the same record matches as an item on the
                    // repeated pass.
                    school = (String) arraySchools.getJSONObject(i).get(TAG_NAME);
                    JSONObject tmp = new JSONObject(arraySchools.getJSONObject(i).toString());
                    tmp.put("isTitle", true);
                    marraySchools.put(tmp);
                    // Without this decrement the record that starts a new school would appear only
                    // as its title row.
                    i--;
                }
            }
            System.out.println("json array: " + arraySchools);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        list = (ListView) findViewById(R.id.lst_main);

        ListAdapter adapter = new ListAdapter(this);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore taps on headings; this depends on getView having already drawn that row
                // and added its position.
                if (!titles.contains(position)) {
                    JSONObject json;
                    String schoolId, userID, userCategory;
                    try {

                        json = marraySchools.getJSONObject(position);
                        // Kept for onPostExecute, which sends it along as schoolInf.
                        schoolInf = json.toString();

                        // get user info to send it to next activity
                        schoolId = json.getString(TAG_SCHOOLID);
                        // Any of these fields missing throws JSONException, and the return below
                        // skips the fetch.
                        userID = json.getString(TAG_USERID);
                        userCategory = json.getString(TAG_CATEGORY);

                        // build the label for the next activity from the user's type and name
                        if (json.getString(TAG_CATEGORY).equals("Staff"))
                            nextLabel = "Login Staff: " + json.getString("UserFName") + " Account";
                        else if (json.getString(TAG_CATEGORY).equals("Parent"))
                            nextLabel = "Login Parent: " + json.getString("UserFName") + " Account";
                        else if (json.getString(TAG_CATEGORY).equals("Student"))
                            nextLabel = "Login as " + json.getString("UserFName") + " Account";

                        // add all relative params to url
                        AddParamsToURl(schoolId, userID, userCategory);

                        // Saved so later screens can find the active account; apply writes
                        // asynchronously.
                        sharedPreferences = getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("user_id", userID);
                        editor.putString("user_category", userCategory);
                        editor.apply();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Return so no request is sent with url left from an earlier tap.
                        return;
                    }
                    // A new task per tap, since an AsyncTask instance can be executed only once.
                    AsyncGetNotifications notifications = new AsyncGetNotifications();
                    notifications.execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list__notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Only the logout item is handled here; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_logout:
                email_log_out();

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Removes only the stored username and password, keeping keys such as array and user_id, then
     * opens L_A_A.
     */
    private void email_log_out() {
        SharedPreferences preferences = getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("username");
        editor.remove("password");
        editor.apply();

        Intent intent = new Intent(this, L_A_A.class);

        startActivity(intent);
    }

    /**
     * Rebuilds url from BASE_URL plus the three parameters, URL-encoded as UTF-8; e.g. school 12,
     * user 7 and Parent append "SchoolID=12&UserID=7&UserCategory=Parent" after the "?" that
     * BASE_URL ends with.
     */
    private void AddParamsToURl(String schoolId, String userId, String category) {
        List<NameValuePair> nameValuePairs = new ArrayList<>(3);
        nameValuePairs.add(new BasicNameValuePair("SchoolID", schoolId));
        nameValuePairs.add(new BasicNameValuePair("UserID", userId));
        nameValuePairs.add(new BasicNameValuePair("UserCategory", category));

        //format the string to be passed in url
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        url = BASE_URL + paramString;
    }

    //add list items to listview
    private class ListAdapter extends BaseAdapter {

        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One row per entry of marraySchools, title rows included.
            return marraySchools.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns null when the index is out of range or the entry is not an object.
            JSONObject json = null;
            try {
                json = marraySchools.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public long getItemId(int i) {
            // Row id is the position, matching the index into marraySchools.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Fallback returned if reading the row fails; a fresh view is inflated on each call
            // and the recycled view argument is not used.
            View listViewItem = new View(context);
            try {
                JSONObject json = marraySchools.getJSONObject(i);
                // Every row built in onCreate carries isTitle, so this flag alone chooses the
                // layout.
                if (!json.getBoolean("isTitle")) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listViewItem = inflater.inflate(R.layout.inner__list__view_item, viewGroup, false);

                    TextView txtUser = (TextView) listViewItem.findViewById(R.id.txtInner);
                    // A category other than Staff, Parent or Student leaves the inflated text and
                    // nextLabel unchanged.
                    if (json.getString(TAG_CATEGORY).equals("Staff")) {
                        txtUser.setText(STRING_STAFF + json.getString("UserFName") + ACCOUNT);
                        nextLabel = STRING_STAFF + json.getString("UserFName") + ACCOUNT;
                    } else if (json.getString(TAG_CATEGORY).equals("Parent")) {
                        txtUser.setText(STRING_PARENT + json.getString("UserFName") + ACCOUNT);
                        nextLabel = STRING_PARENT + json.getString("UserFName") + ACCOUNT;
                    } else if (json.getString(TAG_CATEGORY).equals("Student")) {
                        txtUser.setText(STRING_NORMAL + json.getString("UserFName") + ACCOUNT);
                        nextLabel = STRING_NORMAL + json.getString("UserFName") + ACCOUNT;
                    }

                    // Badge attached to the user's text shows the unread count taken from the
                    // record.
                    BadgeView badgeView = new BadgeView(M_S_A.this, txtUser);
                    badgeView.setText(json.getString("UnreadNotification"));
                    badgeView.setBadgePosition(2);
                    // Compared as a string, so only the exact text "0" keeps the badge hidden.
                    if (!json.getString("UnreadNotification").equals("0"))
                        badgeView.show();

                } else {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    listViewItem = inflater.inflate(R.layout.list_notification_item_title, viewGroup, false);

                    TextView txtTitle = (TextView) listViewItem.findViewById(R.id.txtTitle);
                    txtTitle.setText(json.getString("SchoolName"));
                    schoolName = json.getString("SchoolName");
                    // Records the heading position for the click handler; each redraw adds it
                    // again.
                    titles.add(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return listViewItem;
        }
    }

    // background task to get JSON string from url
    private class AsyncGetNotifications extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(M_S_A.this);
            pDialog.setMessage("Gathering Data ...");
            pDialog.setIndeterminate(false);
            // Touches outside do not dismiss it, so it stays until onPostExecute.
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            jsonString = null; // nothing from an earlier request
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient(); // create a client
                HttpGet httpGet = new HttpGet(url); // pass the url to http get request
                httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                HttpResponse response = httpClient.execute(httpGet); // get response from url

                HttpEntity httpEntity = response.getEntity();

                if (httpEntity != null) {

                    InputStream inputStream = httpEntity.getContent(); // read the content coming from sever

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                            inputStream)); // get data as a stream

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // Lines are joined without separators, which the extraction below does not
                    // need.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    inputStream.close(); // close the stream

                    jsonString = stringBuilder.toString(); // convert all data to a string, it's xml structure

                    // JSON has the form of { .... }, so any other thing coming with data, are cut out
                    String arrayBegin = "{";
                    String arrayEnd = "</string>";
                    // The reply wraps JSON in an XML string element: keep from the first { up to
                    // the first </string>. If </string> is absent indexOf gives -1 and substring
                    // throws, which the general catch turns into an error dialog and a null
                    // result.
                    int startIndex = jsonString.indexOf(arrayBegin);
                    int endIndex = jsonString.indexOf(arrayEnd);
                    jsonString = jsonString.substring(startIndex, endIndex);
                }
            } catch (ClientProtocolException e) {
                // Network failures leave jsonString null, so onPostExecute shows a toast.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Built before jsonString is cleared so the dialog can show what the server sent.
                final String message = e.getMessage() + "\n" + "Server: " + jsonString;
                // Cleared so onPostExecute treats this as a failure.
                jsonString = null;
                // dialogs must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(M_S_A.this);
                        dlgAlert.setTitle("Error");
                        dlgAlert.setMessage(message);
                        dlgAlert.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.e("error sql", "error");
                                    }
                                });

                        dlgAlert.create().show();
                    }
                });
            }
            // Null on any failure or when the response has no entity.
            return jsonString;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pDialog.isShowing()) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
            }
            // Null means the fetch or extraction failed; stay on this screen.
            if (result == null) {
                Toast.makeText(M_S_A.this, "Could not load the data, please try again", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(M_S_A.this, L_V_N_A.class);
            intent.putExtra("notifications", result); // send json string to next Activity
            intent.putExtra("schoolInf", schoolInf); // the account's record carries its school's data
            // The label extra is added only when nextLabel has been set.
            if (nextLabel != null)
                intent.putExtra("label", nextLabel); // send label name to next activity
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Second press within the three-second window: finish, bring up the home screen and end
        // the process with System.exit.
        if (exit) {
            finish(); // finish activity
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            System.exit(0);
        } else {
            // First press only arms the flag; the Handler resets it after 3 * 1000 ms, i.e. three
            // seconds.
            Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so touch events are not consumed and continue to normal handling.
        return false;
    }
}
