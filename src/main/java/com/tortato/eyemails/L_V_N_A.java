/*
 * Shows a school's notification list inside a screen that has a navigation drawer and a bottom tab
 * bar, and loads other school data when a tab is picked. onCreate reads the intent extras with
 * getData, then parses them with parseData into the notifications, obj and arrTopics fields. From
 * those fields it shows the list fragment, fills the drawer and builds the bottom bar. A tab tap
 * either swaps in a local fragment or starts one of two AsyncTasks. The task fetches text from a
 * web service and hands it to didFinishLoadingData, which picks a fragment by tab position or
 * shows an alert when the service answers "-1".
 */
package com.tortato.eyemails;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.roughike.bottombar.BottomBar;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class L_V_N_A extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Key of the array of notification records inside the JSON object passed as the
     * "notifications" extra.
     */
    private static final String TAG_ARRAY = "Recordes";

    /**
     * Starts as an empty array, so if parseData fails, notifications.toString() still yields "[]"
     * for the list fragment instead of throwing.
     */
    private JSONArray notifications = new JSONArray();
    /**
     * Parsed from the "schoolInf" extra and read for SchoolID, SchoolWebSite, the header images,
     * Topics and SocialMedia; while it stays empty, every getString on it throws JSONException,
     * which the callers catch.
     */
    private JSONObject obj = new JSONObject();
    /**
     * Reassigned for every topic scanned in onNavigationItemSelected and holds the TopicInfos of
     * the topic last scanned.
     */
    private JSONArray arrTXT;
    /**
     * Topics from obj; each entry holds a TopicName and a TopicInfos string that must itself be
     * parsed as a JSON array.
     */
    private JSONArray arrTopics = new JSONArray();
    private ListView list;
    private Button btnLoadMore;
    /**
     * Shared by both AsyncTasks: each doInBackground resets it to null, fills it with the trimmed
     * reply, and returns it.
     */
    private String jsonString;
    private static int page_index = 1;
    private SwipeRefreshLayout swipeContainer;
    private BottomBar mBottomBar;

    private AHBottomNavigation bottomNavigation;
    private DownloadManager mgr;
    private long myDownloadReference;
    private Gallery img_gallery;
    private ArrayList<String> arr_gallery;
    private ArrayList<Bitmap> bit_imgs;
    /**
     * Raw JSON text of the "notifications" extra, passed unchanged to the list fragment next to
     * the parsed array.
     */
    private String array;
    /**
     * Raw JSON text of the "schoolInf" extra, passed unchanged to the list fragment.
     */
    private String menuJsonString;
    /**
     * Comes from the "label" extra; used as the screen title and passed on to the list, calendar
     * and topic screens.
     */
    private String title;
    /**
     * Reloaded from the "TortaTo_shared" file every time it is used, so it reflects the latest
     * stored user values.
     */
    private SharedPreferences preferences;
    private Bitmap loadedImageComplete;
    private F_I_A helper;
    /**
     * Built in setConfig and installed as the image loader's default, so every displayImage and
     * loadImage call here uses its caches and placeholders.
     */
    DisplayImageOptions defaultOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list__notification);

        StorageUtils.getOwnCacheDirectory(
                getApplicationContext(), "/sdcard/EyeSchool/cache");


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer toggle and the item listener are only wired up on API 19 and above; on older
        // versions drawer item taps never reach onNavigationItemSelected.
        if(Build.VERSION.SDK_INT >= 19) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Order matters: setConfig must initialise the image loader before setDrawerDesign uses
        // it, getData must fill array and menuJsonString before parseData reads them, and
        // parseData must run before the fragment gets notifications.toString().
        setConfig();
        getData();
        parseData();

        // Adds the first fragment; later tab changes call replace on the same container.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container,Frg_list_notification.newInstance(notifications.toString(),array,title,menuJsonString)).commit();

        if(Build.VERSION.SDK_INT >= 19) {
            setDrawerDesign();
        }

        setBottomBar();

    }

    /**
     * When the drawer is closed, back never calls super; it starts M_S_A with the stored "array"
     * value, and if no value is stored the press does nothing.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            preferences = getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
            String pref_array = preferences.getString("array", null);
            if(pref_array !=null) {
                Intent intent = new Intent(this, M_S_A.class);
                intent.putExtra("JSONarray", pref_array);
                startActivity(intent);
            }
        }
    }

    /**
     * Compares the tapped item's title with every Title_Topic in every topic's TopicInfos, and
     * starts S_L_I_A once per match, so two topics that share a title start two screens. The
     * result is always true, so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        String mTitle = item.getTitle().toString();

        try {
            for (int i = 0; i < arrTopics.length(); i++) {
                JSONObject temp =  arrTopics.getJSONObject(i);
                // TopicInfos is stored as a string, so it is parsed again here for each topic.
                arrTXT = new JSONArray(temp.getString("TopicInfos"));
                for (int j = 0; j < arrTXT.length(); j++) {
                    if (mTitle.equals(arrTXT.getJSONObject(j).getString("Title_Topic"))) {
                        // Passes the matched topic entry as JSON text, together with the website,
                        // screen title, topic name and the whole school object.
                        String selected = arrTXT.getJSONObject(j).toString();
                        Intent intent = new Intent(this, S_L_I_A.class);
                        intent.putExtra("Text_Topic", selected);
                        intent.putExtra("SchoolWebSite",obj.getString("SchoolWebSite"));
                        intent.putExtra("title",title);
                        intent.putExtra("TopicName",temp.getString("TopicName"));
                        intent.putExtra("main_array",obj.toString());
                        startActivity(intent);
                    }
                }
            }

            // Sits after the loop inside the try, so a JSONException from the scan skips closing
            // the drawer.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.getMessage();
        }

        return true;
    }

    /**
     * this method will set display options
     */
    public void setConfig() {
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_media_pause)
                .showImageOnFail(R.drawable.eye)
                .showImageOnLoading(R.drawable.ajax_loader)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        ImageLoaderConfiguration androidImageConfig = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.MAX_PRIORITY)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR).build();


        ImageLoader.getInstance().init(androidImageConfig);
    }

    /**
     * this method will get the data from bundle
     */
    public void getData(){
        Intent intent = getIntent();
        if(intent!=null){
            Bundle extras = intent.getExtras();
            array = extras.getString("notifications");
            title = extras.getString("label");
            menuJsonString = extras.getString("schoolInf");
            setTitle(title);
        }
    }

    /**
     * this method will parse all the data inside the objects
     */
    public void parseData() {
        try {
            JSONObject jsonObj = new JSONObject(array);
            notifications = jsonObj.getJSONArray(TAG_ARRAY);
            obj = new JSONObject(menuJsonString);
            arrTopics = new JSONArray(obj.getString("Topics"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * this method will set the design of the navigationDrawer
     */
    public void setDrawerDesign() {
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The school details go into the drawer's first header view.
        View headerView = navigationView.getHeaderView(0);

        final LinearLayout imgCoverLayout = (LinearLayout) headerView.findViewById(R.id.imgCoverLayout);
        ImageView imgProfile = (ImageView) headerView.findViewById(R.id.dr_imgProfile);
        TextView txtTitle = (TextView) headerView.findViewById(R.id.dr_txtSchool);
        TextView txtWebsite = (TextView) headerView.findViewById(R.id.dr_txtWebsite);

        // View.setBackground needs API 16 (Jelly Bean), which the cover image callback below uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // The cover is loaded as a bitmap and set as the layout's background, not shown in
                // an ImageView, so the header text stays laid over it.
                ImageLoader.getInstance().loadImage(obj.getString("SchoolCoverPath"),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                imgCoverLayout.setBackground(new BitmapDrawable(getResources(), loadedImage));
                                imgCoverLayout.refreshDrawableState();
                            }
                        });

                // A missing key here or just above ends the whole block, leaving the fields after
                // it unset.
                ImageLoader.getInstance().displayImage(obj.getString("SchoolLogoPath"), imgProfile);
                txtTitle.setText(obj.getString("SchoolName"));
                txtWebsite.setText(obj.getString("SchoolWebSite"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Items are added from the load callbacks, so they appear in the order their icons
            // finish loading, not in JSON order.
            final Menu m = navigationView.getMenu();

            for (int i = 0; i < arrTopics.length(); i++) {
                try {
                    // A bad topic entry skips only that topic; the loop goes on with the next one.
                    final JSONArray arr_temp = new JSONArray(arrTopics.getJSONObject(i).getString("TopicInfos"));
                    for (int j = 0; j < arr_temp.length(); j++) {
                        // Copied into a final local so the callbacks, which run later, read the
                        // index of their own entry.
                        final int pos = j;
                        // each topic is added to the drawer menu once its icon has loaded
                        ImageLoader.getInstance().loadImage(arr_temp.getJSONObject(j).getString("TopicIcon").replace("\\", ""), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                try {
                                    m.add(arr_temp.getJSONObject(pos).getString("Title_Topic")); // listed without its icon
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                try {
                                    m.add(arr_temp.getJSONObject(pos).getString("Title_Topic")).setIcon(new BitmapDrawable(getResources(), bitmap));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A cancelled load adds no menu item for that topic.
                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Found in the activity layout, not in the header view; the icons are centred in it
            // horizontally.
            LinearLayout social_layout = (LinearLayout) findViewById(R.id.linear);
            social_layout.setGravity(Gravity.CENTER_HORIZONTAL);

            try {
                JSONArray socialMedia = obj.getJSONArray("SocialMedia");
                for (int i = 0; i < socialMedia.length(); i++) {
                    ImageView imageView = new ImageView(this);
                    // Ids run 0, 1, 2 and so on in SocialMedia order.
                    imageView.setId(i);
                    imageView.setPadding(5, 5, 5, 5);
                    // The link is stored on the view and read back from it in the click handler,
                    // so one listener class serves every icon.
                    imageView.setTag(socialMedia.getJSONObject(i).getString("Link"));

                    ImageLoader.getInstance().displayImage(socialMedia.getJSONObject(i).getString("Icon"), imageView);

                    imageView.setAdjustViewBounds(true);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            // Opens the link with any app that can view it as a browsable address.
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(v.getTag().toString()));
                            startActivity(intent);
                        }
                    });
                    social_layout.addView(imageView);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * this method will set up the Bottombar and its click events
     */
    public void setBottomBar() {
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);

        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem("Inbox", R.drawable.bb_inbox);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("Agenda", R.drawable.bb_agenda);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem("Attendance", R.drawable.bb_attendance);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem("Marks", R.drawable.bb_marks);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem("Calendar", R.drawable.bb_calendar);

        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item5);

        bottomNavigation.setDefaultBackgroundColor(Color.WHITE);

        bottomNavigation.setAccentColor(Color.parseColor("#5c7407"));
        bottomNavigation.setInactiveColor(Color.BLACK);

        bottomNavigation.setUseElevation(false);

        bottomNavigation.setForceTint(true);

        // Starts on Inbox, which matches the list fragment added in onCreate.
        bottomNavigation.setCurrentItem(0);

        // The bar stays in place instead of sliding with scrolled content.
        bottomNavigation.setBehaviorTranslationEnabled(false);

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                // The user category is read again on every tap, so a value stored since the last
                // tap takes effect.
                preferences = getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
                String user_category = preferences.getString("user_category", null);

                // Tapping the tab that is already selected does nothing.
                if (!wasSelected) {
                    // Inbox (0) and Calendar (4) are open to every category; Agenda, Attendance
                    // and Marks need "Student". For example, a "Parent" tapping Marks (3) gets the
                    // alert instead.
                    if (user_category.equals("Student") || position == 0 || position == 4) {

                        // Replaces the container with a fresh list built from the same data parsed
                        // in onCreate.
                        if(position == 0) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, Frg_list_notification.newInstance(notifications.toString(), array, title,menuJsonString)).commit();
                        }else if(position == 1){
                            try {
                                String url = "http://school-portal.example/mywebservice.asmx/GetStudentAgenda?";

                                String user_id = preferences.getString("user_id", null);
                                String school_id = obj.getString("SchoolID");

                                // With no stored user id, no request is sent and the tab changes
                                // without new content.
                                if (user_id != null && school_id != null) {
                                    // Sends SchoolID and UserID as form fields; the reply comes
                                    // back through didFinishLoadingData with position 1.
                                    loadDataPost loadData = new loadDataPost(url,position,school_id,user_id);
                                    loadData.execute();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }else if(position == 2){
                            try {

                                String url = "http://school-portal.example/mywebservice.asmx/GetStudentAttendance?";

                                String user_id = preferences.getString("user_id", null);
                                String school_id = obj.getString("SchoolID");

                                if (user_id != null && school_id != null) {
                                    loadDataPost loadData = new loadDataPost(url,position,school_id,user_id);
                                    loadData.execute();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }

                        }else if(position == 3) {
                            // Marks needs no request here; the stored credentials and ids go
                            // straight to Frg_Marks.
                            try {
                                String user_id = preferences.getString("user_id", null);
                                String username = preferences.getString("username", null);
                                String password = preferences.getString("password", null);
                                String school_id = obj.getString("SchoolID");

                                if(user_id !=null && school_id!=null && username!=null && password!=null ) {
                                    getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                            Frg_Marks.newInstance(username, password, school_id,user_id)).commit();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }

                        }else if(position == 4) {
                            try {
                                String url = "http://school-portal.example/MyWebService.asmx/Getevents?";
                                // Appends the school id as a query parameter; for a SchoolID of 12
                                // the address ends in "Getevents?SchoolID=12".
                                url = AddParamToURl(url,"SchoolID",obj.getString("SchoolID"));

                                if (url != null) {
                                    loadDataGet getData = new loadDataGet(url,position);
                                    getData.execute();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }

                        }
                    } else {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(L_V_N_A.this);
                        dlgAlert.setTitle("For Students Only");
                        dlgAlert.setMessage("This section is reserved for students only, please go back to the list of accounts and choose a student account");
                        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Puts the selection back on Inbox after the user confirms.
                                bottomNavigation.setCurrentItem(0);
                            }
                        });

                        dlgAlert.create().show();
                    }
                }
                // Returning true accepts the selection, so the tapped tab shows as selected even
                // when the alert is shown.
                return true;
            }
        });

    }


    /**
     * this method will set the data
     * and will start the fragment to show the result
     * @param response
     */
    public void didFinishLoadingData(String response,int position){
        if(position == 1){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,Frg_Agenda.newInstance(response)).commit();
        }else if(position == 2){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,Frg_Attendance.newInstance(response)).commit();
        }else if(position == 4){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,Frg_Calendar.newInstance(response,obj.toString(),title)).commit();
        }
    }

    /**
     * this method will show a dialog when the feature is not available for this profile
     * @param response
     */
    public void didFinishLoadingData(String response){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(L_V_N_A.this);
        dlgAlert.setTitle("Not Available");
        dlgAlert.setMessage("This feature is not available for this profile");
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bottomNavigation.setCurrentItem(0);
            }
        });

        dlgAlert.create().show();
    }

    /**
     * Posts the school and user ids on a background thread. A modal progress dialog is shown first
     * on the UI thread, and onPostExecute routes the reply back on the UI thread.
     */
    private class loadDataPost extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        String url;
        int position;
        String school_id;
        String user_id;

        public loadDataPost(String url,int position,String school_id,String user_id) {
            this.url = url;
            this.position = position;
            this.school_id = school_id;
            this.user_id = user_id;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(L_V_N_A.this);
            pDialog.setMessage("Loading ...");
            pDialog.setIndeterminate(false);
            // Touches outside the dialog do not close it while the request runs.
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            jsonString = null; // nothing from an earlier tab

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("SchoolID", school_id));
                nameValuePairs.add(new BasicNameValuePair("UserID", user_id));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    InputStream in = httpEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    // Lines are joined without line breaks, so the markers searched for below can
                    // be found in one string.
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line);
                    }
                    in.close();

                    String Result = builder.toString();

                    // the service answers "-1" inside the <string> element when the feature is unavailable
                    String testIsFinished = Result.substring(Result.indexOf("</string>") - 2, Result.indexOf("</string>"));
                    if (testIsFinished.equals("-1")) {
                        jsonString = testIsFinished;
                    } else {
                        String arrayBegin = "{";
                        String arrayEnd = "</string>";

                        // Keeps everything from the first "{" up to, but not including,
                        // "</string>", so "<string ...>{"A":[1]}</string>" becomes {"A":[1]}.
                        int startIndex = Result.indexOf(arrayBegin);
                        int endIndex = Result.indexOf(arrayEnd);

                        jsonString = Result.substring(startIndex, endIndex);
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return jsonString;
        }


        @Override
        protected void onPostExecute(String response) {
            // A null reply means the request or the trimming failed and only brings up the toast;
            // "-1" goes to the alert; any other text goes to the fragment for this tab.
            if (response == null) {
                Toast.makeText(L_V_N_A.this, "Could not load the data, please try again", Toast.LENGTH_SHORT).show();
            } else if(!response.equals("-1")) {
                didFinishLoadingData(response, position);
            }else{
                didFinishLoadingData(response);
            }
            // The progress dialog is closed only after the reply has been routed.
            if (pDialog.isShowing() && pDialog != null)
                pDialog.dismiss();
        }
    }

    /**
     * Same flow as loadDataPost, but it sends a GET to an address that already carries its
     * parameters, and it trims the reply differently.
     */
    private class loadDataGet extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private String mUrl;
        private int position;
        public loadDataGet(String url,int position) {
            this.mUrl = url;
            this.position = position;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(L_V_N_A.this);
            pDialog.setMessage("Loading ...");
            pDialog.setIndeterminate(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            jsonString = null; // nothing from an earlier tab
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(mUrl);

                httpget.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                HttpResponse response = httpClient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    InputStream in = httpEntity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder builder = new StringBuilder();
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line);
                    }
                    in.close();
                    // The whole body is kept first, then cut down below.
                    jsonString = builder.toString();

                        String arrayBegin = "{";
                        String arrayEnd = "]}";

                        // Keeps from the first "{" through the first "]}"; the +2 keeps both
                        // closing characters, so "<string>{"Events":[{}]}</string>" becomes
                        // {"Events":[{}]}.
                        int startIndex = jsonString.indexOf(arrayBegin);
                        int endIndex = jsonString.indexOf(arrayEnd);

                        jsonString = jsonString.substring(startIndex, endIndex + 2);

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Error", e.getMessage()); // a reply without the expected markers
                jsonString = null;
            }
            return jsonString;
        }


        @Override
        protected void onPostExecute(String response) {

            // Unlike loadDataPost, this task closes the dialog before it routes the reply.
            if (pDialog.isShowing() && pDialog != null)
                pDialog.dismiss();

            if (response == null) {
                Toast.makeText(L_V_N_A.this, "Could not load the data, please try again", Toast.LENGTH_SHORT).show();
            } else if(!response.equals("-1")) {
                didFinishLoadingData(response, position);
            }else{
                didFinishLoadingData(response);
            }

        }
    }

    /**
     * this method is Add variable values to URL
     * @param url
     * @param name
     * @param value
     * @return new url
     */
    private String AddParamToURl(String url, String name, String value) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair(name, value));
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        url += paramString;

        return url;
    }

    /**
     * this method is Add multiple variables to URL
     * @param url
     * @param names
     * @param values
     * @return new url
     */
    private String AddParamsToURl(String url,ArrayList<String> names, ArrayList<String> values) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        for(int i =0; i<names.size();i++) {
            nameValuePairs.add(new BasicNameValuePair(names.get(i), values.get(i)));
        }
        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        url += paramString;

        return url;
    }
}
