/*
 * Shows a school's event calendar in a screen with a navigation drawer, built from JSON passed in
 * the launching intent. onCreate runs its steps in a fixed order. The image loader is set up
 * first, because later steps display remote images. The intent's school and event JSON is then
 * parsed into fields that the view, drawer and calendar steps all read. Event date ranges become
 * marked days on a Caldroid month view, and tapping a day shows the event covering it, which can
 * then be opened in E_D_A, while drawer entries built from the topic JSON open S_L_I_A.
 */
package com.tortato.eyemails;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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

public class E_V_A_C extends FragmentActivity
implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Raw school JSON text from the intent, parsed into obj by getData.
     */
    private String main_array;
    /**
     * Parsed Topics list; each element holds a TopicInfos string that is itself JSON array text,
     * so it is parsed a second time wherever it is read.
     */
    private JSONArray arrayTopics;
    private String title;
    private TextView txtCal;
    private ImageView imgCal;
    /**
     * Body text fetched by AsyncGetEvents, cut down to its JSON object; it keeps its previous
     * value when a fetch fails.
     */
    private String jsonString;
    // URL to get events JSON
    private String url = "http://school-portal.example/MyWebService.asmx/Getevents?";

    // JSON Node names
    private static final String TAG_ARRAY = "Recordes";

    /**
     * Scratch array that onNavigationItemSelected refills with each topic group's parsed
     * TopicInfos.
     */
    private JSONArray arrTXT;
    /**
     * Parsed school object; the view, drawer and navigation code read texts, icon addresses and
     * the website from it.
     */
    private JSONObject obj;
    /**
     * Parsed events object whose Recordes array lists events with start, end, title and
     * backgroundColor fields.
     */
    private JSONObject events;
    private ArrayList array;
    private DisplayImageOptions defaultOptions;
    /**
     * Day-only pattern that setEvents uses to cut a start time down to midnight by formatting it
     * and parsing it back.
     */
    private SimpleDateFormat formatter;
    /**
     * Zero-padded yyyyMMdd strings sort as text in the same order as the days they name, which
     * onSelectDate relies on.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

    private CaldroidFragment caldroidFragment;
    /**
     * Marked days for Caldroid: each key is a Date and each value an event icon drawable;
     * setEvents fills it before setCalendar hands it over.
     */
    private HashMap dateMap = new HashMap();
    /**
     * Day tapped last, or null before any tap; its background is restored on the next tap.
     */
    private Date selectedDate;
    /**
     * Whether selectedDate lies inside at least one event, so the next tap knows to put the event
     * icon back rather than clear it.
     */
    private boolean hasEvent=false;
    private boolean undo=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must be set before setCalendar runs, since setEvents uses it.
        formatter = new SimpleDateFormat("dd MMM yyyy");

        // ImageLoader must be initialised before setView and setDrawerDesign ask it for images.
        setConfig();
        // Fills obj, arrayTopics and events, which every following step reads.
        getData();
        setView();
        setCalendar();
        // Below API 19 no drawer header, menu entries or social icons are added.
        if(Build.VERSION.SDK_INT >= 19)
            setDrawerDesign();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button; syncState then matches the indicator
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void setConfig(){

        // Images are cached on disk but not kept in memory.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Initialises the shared ImageLoader singleton; every later getInstance call uses this
        // configuration.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Menu items are added without ids, so the tapped entry is matched by its visible title.
        String mTitle= item.getTitle().toString();

        try {
            // The messages entry starts no activity here and only closes the drawer.
            if(mTitle.equals(obj.getString("MessegesText"))){

            }else {
                // Every topic whose title equals the tapped one starts S_L_I_A, so equal titles
                // start one activity each; the topic item's JSON, its group name and the whole
                // school object go along as extras.
                for (int i = 0; i < arrayTopics.length(); i++) {
                    JSONObject obj2 = arrayTopics.getJSONObject(i);
                    arrTXT = new JSONArray(obj2.getString("TopicInfos"));
                    for (int j = 0; j < arrTXT.length(); j++) {

                        if (mTitle.equals(arrTXT.getJSONObject(j).getString("Title_Topic"))) {


                            String selected= arrTXT.getJSONObject(j).toString();
                            Intent selectedTopic = new Intent(E_V_A_C.this, S_L_I_A.class);
                            selectedTopic.putExtra("Text_Topic",selected);
                            selectedTopic.putExtra("SchoolWebSite",obj.getString("SchoolWebSite"));
                            selectedTopic.putExtra("title",title);
                            selectedTopic.putExtra("TopicName",obj2.getString("TopicName"));
                            selectedTopic.putExtra("main_array",obj.toString());
                            startActivity(selectedTopic);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error stops the search part way, but the drawer is still closed below.
            e.printStackTrace();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled and shows it as selected.
        return true;
    }


    public void getData(){
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getExtras must be non-null here; main_array and events arrive as JSON text.
        main_array = extras.getString("main_array");
        title= extras.getString("title");
        String myEvents= extras.getString("events");

        setTitle(title);
        try {
            obj = new JSONObject(main_array);
            // Topics is read as a string and then parsed, so it must hold JSON array text.
            arrayTopics = new JSONArray(obj.getString("Topics"));
            try {
                // Bad events text leaves events null; bad school text skips this parse as well,
                // leaving obj, arrayTopics and events unset.
                events = new JSONObject(myEvents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setView(){

        txtCal= (TextView)findViewById(R.id.txtCal);
        imgCal= (ImageView)findViewById(R.id.imgCal);

        try {
            // A missing key stops here and leaves the icon empty as well.
            txtCal.setText(obj.getString("calendarText"));

            ImageLoader.getInstance().displayImage(obj.getString("calendarIcon"), imgCal);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setDrawerDesign() {

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        // Final so the image listener below can set the cover as this layout's background when the
        // download completes.
        final LinearLayout imgCoverLayout=(LinearLayout) headerView.findViewById(R.id.imgCoverLayout);
        ImageView imgProfile=(ImageView) headerView.findViewById(R.id.dr_imgProfile);
        TextView txtTitle=(TextView) headerView.findViewById(R.id.dr_txtSchool);
        TextView txtWebsite=(TextView) headerView.findViewById(R.id.dr_txtWebsite);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            try {
                // The cover loads asynchronously; the header shows no cover until
                // onLoadingComplete runs.
                ImageLoader.getInstance().loadImage(obj.getString("SchoolCoverPath"), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                imgCoverLayout.setBackground(new BitmapDrawable(getResources(), loadedImage));
                                imgCoverLayout.refreshDrawableState();
                            }
                        }
                );
                ImageLoader.getInstance().displayImage(obj.getString("SchoolLogoPath").replace("\\",""), imgProfile);
                txtTitle.setText(obj.getString("SchoolName"));
                txtWebsite.setText(obj.getString("SchoolWebSite"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Final so the topic icon listeners can add entries to this menu later.
        final Menu m = navigationView.getMenu();

        try {
            // loadImageSync blocks the calling thread until the icon is fetched or fails; the
            // messages entry is added first, then the calendar entry.
            Bitmap img = ImageLoader.getInstance().loadImageSync(obj.getString("MessagesIcon").replace("\\", ""));
            m.add(obj.getString("MessegesText")).setIcon(new BitmapDrawable(getResources(), img));

            Bitmap ico_calendar = ImageLoader.getInstance().loadImageSync(obj.getString("calendarIcon").replace("\\", ""));
            m.add(obj.getString("calendarText")).setIcon(new BitmapDrawable(getResources(), ico_calendar));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A topic entry is added only when its icon finishes loading, so topic entries follow the
        // two fixed entries in completion order, and a topic whose icon fails or is cancelled gets
        // no entry.
        for (int i = 0; i < arrayTopics.length(); i++) {
            // This local obj hides the field inside the loop; after the loop obj again means the
            // school object.
            JSONObject obj = null;
            try {
                obj = arrayTopics.getJSONObject(i);
                final JSONArray arr_temp = new JSONArray(obj.getString("TopicInfos"));

                for (int j = 0; j < arr_temp.length(); j++) {
                    // j is copied into a final local and then into the listener's pos, so each
                    // callback reads its own topic index.
                    final int position=j;
                            ImageLoader.getInstance().loadImage(arr_temp.getJSONObject(position).getString("TopicIcon").replace("\\", ""), new ImageLoadingListener() {
                                int pos = position;
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                            try {
                                // arr_temp is final for each group, so the callback reads the
                                // title from the same group its icon came from.
                                m.add(arr_temp.getJSONObject(pos).getString("Title_Topic")).setIcon(new BitmapDrawable(getResources(), bitmap));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });

                }
            } catch (JSONException e) {
                        e.printStackTrace();
            }
        }

        // Looked up on the activity layout, not on the drawer header view.
        final LinearLayout social_layout= (LinearLayout)findViewById(R.id.linear);

        try {
            // Reads the field obj, since the loop's local is out of scope here.
            JSONArray socialMedia=obj.getJSONArray("SocialMedia");
            for(int i=0;i<socialMedia.length();i++){
                ImageView imageView = new ImageView(this);
                // Ids run from 0 to n-1 in list order.
                imageView.setId(i);
                imageView.setPadding(5,5,5,5);

                // The link is kept as the view's tag, so one listener body serves every icon.
                imageView.setTag(socialMedia.getJSONObject(i).getString("Link"));

                ImageLoader.getInstance().displayImage(socialMedia.getJSONObject(i).getString("Icon"), imageView);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // ACTION_VIEW with the browsable category hands the link to whatever app
                        // handles its scheme.
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(v.getTag().toString()));
                        startActivity(intent);

                    }
                });
                social_layout.addView(imageView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    public void setCalendar(){

        // Setup caldroid fragment
        caldroidFragment = new CaldroidFragment();
        // Setup arguments
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added: a value of 2 becomes month 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));

        // dateMap must be filled before it is handed to the fragment below.
        setEvents();

        setCalendarListener();

        caldroidFragment.setBackgroundDrawableForDates(dateMap);
        caldroidFragment.refreshView();
        caldroidFragment.setArguments(args);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace swaps any fragment already in calendar1 for this one.
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

    }

    public void setEvents(){

        try {
            int colorSet=0;
            // A missing Recordes array throws JSONException and no days are marked.
            JSONArray arrTemp = events.getJSONArray(TAG_ARRAY);

            for(int i=0;i<arrTemp.length();i++){
                JSONObject aEvent= arrTemp.getJSONObject(i);
                colorSet+=10;

                // start and end hold a millisecond count between the first ( and the first ); text
                // containing (86400000) gives a Date one day after the epoch. Anything other than
                // digits between the brackets makes parseLong throw NumberFormatException, which
                // neither catch below handles.
                Date start_date= new Date(Long.parseLong(aEvent.getString("start").substring(aEvent.getString("start").indexOf("(") + 1, aEvent.getString("start").indexOf(")"))));
                Date end_date= new Date(Long.parseLong(aEvent.getString("end").substring(aEvent.getString("end").indexOf("(") + 1, aEvent.getString("end").indexOf(")"))));

                try {
                    // Formatting with dd MMM yyyy and parsing back drops the time of day, so
                    // iteration starts at local midnight on the start day.
                    String temp_date= formatter.format(start_date);
                    Date Date_iterator =  formatter.parse(temp_date);
                    DateIncrementor incrementor = new DateIncrementor();

                    // Mark every day from the event's start up to its end
                    while (!Date_iterator.after(end_date)) {
                        // Each covered day maps to a new event icon drawable; if two events share
                        // a day, the key is written twice and keeps one entry.
                        dateMap.put(Date_iterator, ContextCompat.getDrawable(this, R.drawable.event_calendar_icon));
                        Date_iterator = incrementor.addDays(Date_iterator, 1);
                        // After each step the time is set to the end's time of day. For a start on
                        // day D at 10:00 and an end on day D+2 at 15:00, the keys are D 00:00, D+1
                        // 15:00 and D+2 15:00; the next value, D+3 15:00, is after the end and
                        // stops the loop.
                        Date_iterator.setHours(end_date.getHours());
                        Date_iterator.setMinutes(end_date.getMinutes());
                        Date_iterator.setSeconds(end_date.getSeconds());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCalendarListener(){
        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                try {
                    // Restores the previous selection's look: the event icon if it lay inside an
                    // event, otherwise no background.
                    if (selectedDate!=null){
                        if (hasEvent) {
                            caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(E_V_A_C.this, R.drawable.event_calendar_icon),selectedDate);
                        }else{
                            caldroidFragment.clearBackgroundDrawableForDate(selectedDate);
                        }
                        hasEvent=false;
                    }

                    // getDrawable accepts the color resource and returns a drawable of that color,
                    // which highlights the tapped day.
                    caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(E_V_A_C.this, R.color.caldroid_sky_blue), date);
                    selectedDate=date;
                    caldroidFragment.refreshView();
                    TextView txtDescription = (TextView) findViewById(R.id.txtEventDescription);
                    // Reset to a plain, unclickable No Events before searching, so a day with no
                    // match shows this text.
                    txtDescription.setText("No Events");
                    txtDescription.setTextColor(Color.BLACK);
                    txtDescription.setOnClickListener(null);

                    JSONArray arrTemp = events.getJSONArray(TAG_ARRAY);

                    for(int i=0;i<arrTemp.length();i++){
                        final JSONObject aEvent= arrTemp.getJSONObject(i);

                        Date start_date= new Date(Long.parseLong(aEvent.getString("start").substring(aEvent.getString("start").indexOf("(") + 1, aEvent.getString("start").indexOf(")"))));
                        Date end_date= new Date(Long.parseLong(aEvent.getString("end").substring(aEvent.getString("end").indexOf("(") + 1, aEvent.getString("end").indexOf(")"))));
                        // A day matches when its string lies on or between the start and end day
                        // strings, inclusive at both ends.
                        String day = dayFormat.format(date);
                        if(day.compareTo(dayFormat.format(start_date)) >= 0 && day.compareTo(dayFormat.format(end_date)) <= 0)
                        {
                            // Each matching event overwrites the text, colour and click action, so
                            // the last covering event in the array is the one shown.
                            hasEvent=true;
                            txtDescription = (TextView) findViewById(R.id.txtEventDescription);
                            txtDescription.setText(aEvent.getString("title"));
                            // backgroundColor must be in a form Color.parseColor accepts, such as
                            // #RRGGBB; other text makes it throw IllegalArgumentException.
                            txtDescription.setTextColor(Color.parseColor(aEvent.getString("backgroundColor")));
                            txtDescription.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent selectedTopic = new Intent(E_V_A_C.this, E_D_A.class);
                                        selectedTopic.putExtra("event_title",aEvent.getString("title"));
                                        selectedTopic.putExtra("title",title);
                                        // The whole event object is passed along as JSON text.
                                        selectedTopic.putExtra("description",aEvent.toString());
                                        startActivity(selectedTopic);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Redraws even when the event search failed, so the new highlight still shows.
                caldroidFragment.refreshView();
            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);
    }


    private void AddParamsToURl(String schoolId) {

        // Appends SchoolID=<form-encoded id> to url, which already ends with ?; an id of a b adds
        // SchoolID=a+b. Each call appends to the current value of the field.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("SchoolID", schoolId));

        String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
        url+=paramString;
    }

    /**
     * Fetches the events page over HTTP while a progress dialog is shown; the body ends up in
     * jsonString.
     */
    private class AsyncGetEvents extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog =  new ProgressDialog(E_V_A_C.this);

            pDialog.setMessage("Gathering Data ...");
            pDialog.setIndeterminate(false);
            // Touches outside the dialog do not dismiss it.
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // Lifts StrictMode thread restrictions for the worker thread running this task.
            StrictMode.setThreadPolicy(policy);

            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(url);
                httpget.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                HttpResponse response = httpClient.execute(httpget);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    InputStream in = httpEntity.getContent();

                    BufferedReader r = new BufferedReader(new InputStreamReader(in));

                    StringBuilder total = new StringBuilder();
                    String line;
                    // Lines are joined without their breaks, so the body becomes one line.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    in.close();

                    jsonString= total.toString();


                    // Keeps the text from the first { through the first ]}, inclusive. For the
                    // body x{"Recordes":[]}y, startIndex is 1 and endIndex is 14, so substring(1,
                    // 16) gives {"Recordes":[]}. A ]} that occurs earlier inside the object ends
                    // the slice there.
                    String arrayBegin= "{";
                    String arrayEnd= "]}";

                    int startIndex= jsonString.indexOf(arrayBegin);
                    int endIndex= jsonString.indexOf(arrayEnd);

                    jsonString= jsonString.substring(startIndex,endIndex+2);
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On a network error, or when there is no entity, the previous jsonString is returned
            // unchanged (null before any success).
            return jsonString;
        }

        @Override
        protected void onPostExecute(String response) {

            if (pDialog.isShowing()) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
            }
        }
    }

    private class DateIncrementor {
        /**
         * Calendar.add rolls over month and year ends, so one day after a month's last day is the
         * first of the next month.
         */
        protected Date addDays(Date date, int days) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, days); //minus number would decrement the days
            return cal.getTime();
        }
    }

}
