/*
 * Shows one topic of a school. It reads the chosen topic and the school record as JSON text from
 * the launching intent, fills a header with the topic name, title, icon and site link, and lists
 * the topic's text and image entries. onCreate runs Config, getData and initList in that order. On
 * API 19 and up, setDrawerDesign builds the drawer header, one menu item per topic entry and a row
 * of social media icons. Picking a drawer item opens F_E_A for the calendar label or reopens this
 * activity on another topic; tapping an image row opens W_I_X.
 */
package com.tortato.eyemails;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S_L_I_A extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    private TextView txtTopicName;
    private TextView txtTopicTitle;
    private TextView txtLink;
    private ImageView imgIco;
    private ListView listTopic;
    /**
     * Entries of the current topic, indexed by list position. Each is a JSON object with isImage
     * and istext flags and a text or imagePath. The adapter and the row click handler both read
     * it, and it starts empty, so the list shows no rows when parsing fails.
     */
    private JSONArray arrTextTopics = new JSONArray();
    /**
     * Topics of the school. Each holds TopicInfos, a string that is parsed into a JSON array;
     * these arrays are used to build the drawer menu and to match tapped menu titles.
     */
    private JSONArray arrayTopics = new JSONArray();
    /**
     * The selected topic entry. It stays null when Text_Topic fails to parse; setView's lookups on
     * it then throw and are caught.
     */
    private JSONObject TopicInfo;
    /**
     * Parsed school record, shared by several methods: setDrawerDesign reads the header fields
     * from it and later reassigns it from main_array, and ListAdapter.getView assigns each drawn
     * row's entry to it.
     */
    private JSONObject obj = new JSONObject();
    private String title;
    private String TopicName;
    private String schoolLink;
    /**
     * Raw school record text. It is re-parsed for drawer lookups and forwarded unchanged to the
     * next topic screen.
     */
    private String main_array;
    private static final String TAG_ARRAY = "Recordes";
    /**
     * Built in Config and installed as the loader's defaults, so every displayImage call here
     * shows the loading, failure and empty-URI drawables set there.
     */
    DisplayImageOptions defaultOptions;

    ///////////////////////////////////////////Basic Stuff////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Order matters: the loader must be initialised before getData's setView displays the
        // topic icon, and arrTextTopics must be parsed before initList's adapter counts its rows.
        Config();
        getData();
        initList();

        // Below API 19 the drawer gets none of the header data, topic items or social icons built
        // in setDrawerDesign.
        if(Build.VERSION.SDK_INT >= 19)
            setDrawerDesign();

        if(title != null)// set school name on title when one was passed
            setTitle(title);
    }

    /**
     * Reads five string extras, assuming getExtras is non-null. The topic and the school record
     * arrive as JSON text and are parsed into the shared fields, and then setView fills the
     * header.
     */
    public void getData()
    {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String text_topic = extras.getString("Text_Topic"); //selected item's array
        schoolLink = extras.getString("SchoolWebSite"); //sitename
        title = extras.getString("title"); //school name
        TopicName = extras.getString("TopicName"); //selected topic name
        main_array = extras.getString("main_array"); //school array

        // A parse error is only logged. Every field after the failing step keeps its previous
        // value, which is empty on first run (TopicInfo stays null).
        try
        {
            TopicInfo = new JSONObject(text_topic); // TopicInfo = selected item's array
            // The entry list is read with getString and parsed a second time into a JSONArray,
            // rather than being read directly as an array.
            arrTextTopics = new JSONArray(TopicInfo.getString("Text_Topic")); //arrTextTopics = array of images and texts  of the topic
            obj = new JSONObject(main_array); //obj = main_array = school’s array
            // The topics list is read as a string and re-parsed in the same way.
            arrayTopics = new JSONArray(obj.getString("Topics")); // arrayTopics = JsonArray of school’s topics
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        setView();
        setTitle(extras.getString("title"));
    }

    /////////////////////////////////////////UI Stuff/////////////////////////////////////////
    public void Config()
    {
        //Defining ImageLoader Configuartion
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_media_pause)
                .showImageOnFail(R.drawable.eye)
                .showImageOnLoading(R.drawable.ajax_loader)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        // Installs the process-wide ImageLoader singleton with maximum thread priority on the
        // AsyncTask thread pool. A second init call on an already configured loader is ignored, so
        // reopening this screen keeps the first configuration.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.MAX_PRIORITY)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Fills the topic header. The steps run in order and the first exception stops the rest, so
     * with TopicInfo null only the topic name is set, and the title, link and icon are left as
     * laid out.
     */
    public void setView()
    {
        //Defining Views that reside on layout
        txtTopicName = (TextView) findViewById(R.id.txtTopicName);
        txtTopicTitle = (TextView) findViewById(R.id.txtTopicTitle);
        txtLink = (TextView) findViewById(R.id.txtSchoolLink);
        imgIco = (ImageView) findViewById(R.id.imgIco);

        try
        {   //Setting properties
            txtTopicName.setText(TopicName);
            txtTopicTitle.setText(TopicInfo.getString("Title_Topic"));
            txtLink.setText(schoolLink);
            // Loads asynchronously; the loading drawable stays in imgIco until the bitmap arrives.
            ImageLoader.getInstance().displayImage(TopicInfo.getString("TopicIcon"), imgIco);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void initList()
    {
        //Defining Views that reside on layout
        listTopic = (ListView) findViewById(R.id.listTopic);

        //Setting Adapter for Listview
        ListAdapter adapter = new ListAdapter(this);
        listTopic.setAdapter(adapter);

        // Only taps on image entries react; text rows do nothing when tapped.
        listTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject temp = arrTextTopics.getJSONObject(position);
                    //Checking Items in ListView is Text Or Image
                    if (temp.has("isImage"))
                    {
                        // The flag is compared after trimming and lowercasing, so " True " opens
                        // the viewer, while "yes" or a missing flag does not.
                        if (temp.getString("isImage").trim().toLowerCase().equals("true")) {
                            //Fullscreen the image
                            String url = temp.getString("imagePath");
                            // W_I_X receives the image URL with type "image", which makes it show
                            // a loading dialog while its web view loads the URL.
                            Intent intent = new Intent(S_L_I_A.this, W_I_X.class);
                            intent.putExtra("url", url);
                            intent.putExtra("type", "image");
                            startActivity(intent);
                        }
                    }
                }
                 catch (JSONException e)
                {
                 e.printStackTrace();
                 }
            }
        });
    }

    /**
     * Adapter over arrTextTopics. It builds a fresh row view on every call without using
     * convertView, choosing the image or the text layout from the entry's flags.
     */
    private class ListAdapter extends BaseAdapter
    {
        private Context context;

        public ListAdapter (Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The count follows arrTextTopics, which getData fills before this adapter is created.
            return arrTextTopics.length();
        }

        @Override
        public Object getItem(int position)
        {
            JSONObject obj = null;
            try
            {
                // Returns null when the entry at this position is not a JSON object.
                obj = arrTextTopics.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Returned unchanged when neither flag is "true", or a non-image entry lacks istext,
            // which gives an empty row. A missing isImage counts as "false".
            View listViewItem = new ListView(context);
            try
            {
                // Assigns the outer activity's obj field, not a local, so each drawn row replaces
                // the school record held there.
                obj = arrTextTopics.getJSONObject(position);

                //Checking If list item is Image or Text
                if (obj.optString("isImage").trim().toLowerCase().equals("true"))
                {
                    //Inflating xml for image list item
                    listViewItem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.topic_list_image, parent, false);

                    //Defining views and Setting their values from json object
                    ImageView image = (ImageView) listViewItem.findViewById(R.id.imgTopic);
                    ImageLoader.getInstance().displayImage(obj.getString("imagePath"), image);

                    TextView txtCaption = (TextView) listViewItem.findViewById(R.id.txtCaption);
                    // When caption is a non-empty string, the caption view is filled from the
                    // Description value. A missing caption key throws, and the row is returned
                    // with only its image.
                    if (!obj.getString("caption").equals(""))
                        txtCaption.setText(obj.getString("Description"));
                }
                // Checked after the image branch with no else, so an entry with both flags true
                // ends up as a text row. A missing istext key throws, but an image row already
                // inflated is still returned.
                if (obj.getString("istext").trim().toLowerCase().equals("true"))
                {
                    //Inflating xml for text list item
                    listViewItem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.topic_list_item, parent, false);

                    //Defining views and Setting their values from json object
                    TextView txtTopicText = (TextView) listViewItem.findViewById(R.id.txtTopicText);
                    txtTopicText.setText(obj.getString("text"));
                    // Linkify.ALL makes web addresses, email addresses, phone numbers and map
                    // addresses in the text tappable.
                    Linkify.addLinks(txtTopicText, Linkify.ALL);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception ex)
            {
                System.out.println(ex.getMessage());
            }
            return listViewItem;
        }
    }

    /**
     * When the drawer is open, Back closes it; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Compares the tapped item's title with the school record. The calendar label opens F_E_A, the
     * messages label does nothing, and any other title is searched across every topic's entries.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        String mTitle = item.getTitle().toString();
        try
        {
            // Parsed fresh from main_array, so these lookups do not depend on whatever obj
            // currently holds.
            JSONObject mainTemp =new JSONObject(main_array);
            if(mTitle.equals(mainTemp.getString("calendarText")))
            {

                new F_E_A(mainTemp.getString("SchoolID") , mainTemp.toString(), title,S_L_I_A.this);
            }
            else if(mTitle.equals(mainTemp.getString("MessegesText")))
            {

            }
            else
            {
                // The search does not stop at the first match, so a Title_Topic repeated across
                // topics starts one activity per match.
                for(int i = 0 ; i <arrayTopics.length() ; i++)
                {
                    JSONObject temp = arrayTopics.getJSONObject(i);
                    JSONArray arrTXT  = new JSONArray(temp.getString("TopicInfos"));
                    for(int j = 0 ; j < arrTXT.length(); j++)
                    {
                        if(mTitle.equals(arrTXT.getJSONObject(j).getString("Title_Topic")))
                        {

                            String  selected = arrTXT.getJSONObject(j).toString();
                            // Opens a new instance of this screen with the same five extras that
                            // getData reads, carrying the school record forward.
                            Intent intent = new Intent(S_L_I_A.this,S_L_I_A.class);
                            intent.putExtra("Text_Topic",selected);
                            intent.putExtra("SchoolWebSite",mainTemp.getString("SchoolWebSite"));
                            intent.putExtra("title",title);
                            intent.putExtra("TopicName",temp.getString("TopicName"));
                            intent.putExtra("main_array",mainTemp.toString());
                            startActivity(intent);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        // The drawer closes and true is returned in every outcome, including a parse failure.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Fills the drawer header from obj, adds a menu item per topic entry as its icon loads, and
     * appends one clickable icon per SocialMedia link.
     */
    public void setDrawerDesign()
    {
        NavigationView navigationView =  (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        final LinearLayout imgCoverLayout = (LinearLayout) headerView.findViewById(R.id.schoolLayout);
        ImageView imgProfile = (ImageView) headerView.findViewById(R.id.schoolImgProfile);
        TextView txtTitle = (TextView) headerView.findViewById(R.id.txtSchoolTitle);
        TextView txtWebsite = (TextView) headerView.findViewById(R.id.txtSChoolLink);


        // JELLY_BEAN is API 16, below the API 19 gate in onCreate, so this check always passes
        // from its only caller; setBackground needs API 16.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
                try
                {
                    // loadImage hands the decoded bitmap to the listener, which sets it as the
                    // header layout's background.
                    ImageLoader.getInstance().loadImage(obj.getString("SchoolCoverPath"),new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            imgCoverLayout.setBackground(new BitmapDrawable(getResources(), loadedImage));
                            imgCoverLayout.refreshDrawableState();
                        }
                    });

                    ImageLoader.getInstance().displayImage(obj.getString("SchoolLogoPath").replace("\\", ""),imgProfile);

                    txtTitle.setText(obj.getString("SchoolName"));
                    txtWebsite.setText(obj.getString("SchoolWebSite"));
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }
        }

        // Declared final so that the asynchronous load callbacks can add items to this menu later.
        final Menu m = navigationView.getMenu();
        for(int i = 0 ; i < arrayTopics.length() ; i++)
        {
            try
            {
                final JSONArray arr_temp = new JSONArray(arrayTopics.getJSONObject(i).getString("TopicInfos"));
                for(int j = 0; j < arr_temp.length(); j++)
                {

                    final int position = j ;
                    // A menu item is added once its icon has loaded, or without an icon when the
                    // load fails. Items therefore appear in load-completion order, and an entry
                    // whose load is cancelled gets no item.
                    ImageLoader.getInstance().loadImage(arr_temp.getJSONObject(j).getString("TopicIcon").replace("\\", ""), new ImageLoadingListener()
                    {
                        // Holds this entry's index, because the listener runs after the loop has
                        // moved on.
                        int pos =position;

                        @Override
                        public void onLoadingStarted(String s, View view)
                        {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason)
                        {
                            try
                            {
                                // On a failed load, the title is still added, without an icon.
                                m.add(arr_temp.getJSONObject(pos).getString("Title_Topic"));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap)
                        {
                            try
                            {
                                m.add(arr_temp.getJSONObject(pos).getString("Title_Topic"))
                                        .setIcon(new BitmapDrawable(getResources(), bitmap));
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view)
                        {

                        }
                    });
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        //Load social media in below
        LinearLayout social_layout = (LinearLayout) this.findViewById(R.id.linear);
        try
        {
            // obj is replaced by a fresh parse of main_array. SocialMedia is read with
            // getJSONArray, so it must be an actual array rather than JSON text like the topic
            // lists.
            obj = new JSONObject(main_array);
            JSONArray socialMedia = obj.getJSONArray("SocialMedia");
            for(int i = 0 ; i < socialMedia.length(); i++)
            {
                ImageView imageView = new ImageView(this);
                // Ids are the list indices 0, 1, 2 and so on; the click handler reads only the
                // tag.
                imageView.setId(i);
                imageView.setPadding(5, 5, 5, 5);
                // The link is stored as the tag so that one click handler shape can open whichever
                // icon was tapped.
                imageView.setTag(socialMedia.getJSONObject(i).getString("Link"));
                ImageLoader.getInstance().displayImage(socialMedia.getJSONObject(i).getString("Icon") , imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // ACTION_VIEW with the BROWSABLE category hands the link to a browser or
                        // another app that can show it; startActivity throws
                        // ActivityNotFoundException if no app can.
                        intent.setData(Uri.parse(v.getTag().toString()));
                        startActivity(intent);
                    }
                });
                social_layout.addView(imageView);
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

    }
}
