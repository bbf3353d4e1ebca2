/*
 * Shows one event from the launching intent's extras: an activity title, an event title, start and
 * end dates, and a list of description entries parsed from a JSON string. onCreate runs Config,
 * then getData, then initList, in that order. getData fills the shared fields that initList and
 * the adapter read. Each entry's "isImage" and "istext" flags pick an image row or a linkified
 * text row. Tapping an image entry opens W_I_X with its "imagePath" as the "url" extra.
 */
package com.tortato.eyemails;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class E_D_A extends AppCompatActivity  {
    private JSONArray arrayDescription = new JSONArray();
    private String title;
    private String event_title;
    /**
     * "HH" is the 0–23 hour field, so midnight prints as 00; "MM" prints the month as two digits.
     */
    private SimpleDateFormat dateParser = new SimpleDateFormat("EEEE, dd MM yyyy HH:mm");
    private Date start_date;
    private Date end_date;
    private  ListView listDescription;

    private DisplayImageOptions defaultOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event__description);
        // Must precede initList, because the adapter's rows call
        // ImageLoader.getInstance().displayImage, which needs the loader initialized first.
        Config();
        getData();
        initList();

    }

    @SuppressLint("NewApi")
    @TargetApi(19)
    public void getData() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Precondition: the launching intent carries extras; a missing key makes getString return
        // null, so the title views and setTitle get null.
        event_title= extras.getString("event_title");
        title = extras.getString("title");
        try {
            JSONObject temp = new JSONObject(extras.getString("description"));
            // dates arrive as "/Date(millis)/"; take the number between the parentheses
            start_date = new Date(Long.parseLong(temp.getString("start").substring(temp.getString("start").indexOf("(")+1,temp.getString("start").indexOf(")"))));
            // Same extraction as the start date: for "/Date(1500000000000)/" indexOf("(") is 5, so
            // the substring from 6 up to ")" is "1500000000000". Without both parentheses indexOf
            // returns -1 and substring or parseLong throws.
            end_date = new Date(Long.parseLong(temp.getString("end").substring(temp.getString("end").indexOf("(")+1,temp.getString("end").indexOf(")"))));

            // Parsed last, so an error on either date leaves this array empty too.
            arrayDescription = temp.getJSONArray("description");
        }catch(Exception e){
            // Failures are only logged: fields set before the error keep their values and later
            // ones stay null or empty, which is why initList checks both dates for null.
            e.printStackTrace();
        }

        setTitle(title);
    }



    //initialize Universal image loader
    public void Config() {

        // Empty URIs, failed loads and loads in progress each get their own drawable; images are
        // cached in memory and on disk and are not rescaled.
        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).showImageForEmptyUri(R.drawable.ic_media_pause).showImageOnFail(R.drawable.eye).showImageOnLoading(R.drawable.ajax_loader).imageScaleType(ImageScaleType.NONE).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(defaultOptions).threadPriority(Thread.MAX_PRIORITY).taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR).build();
        // The loader is a process-wide singleton, so this configuration applies to every later
        // displayImage call.
        ImageLoader.getInstance().init(config);

    }

    public void initList() {
        TextView txtTitle = (TextView) findViewById(R.id.eventTitle);
        TextView txtstart= (TextView) findViewById(R.id.txtEventStart);
        TextView txtend = (TextView) findViewById(R.id.txtEventEnd);
        txtTitle.setText(event_title);
        if (start_date != null)
            txtstart.setText(dateParser.format(start_date));
        if (end_date != null)
            txtend.setText(dateParser.format(end_date));
        listDescription = (ListView) findViewById(R.id.listEventDescription);
        // The adapter reads arrayDescription from this activity directly rather than taking a
        // copy, so getData must have filled it before the list is shown.
        ListAdapter adapter = new ListAdapter(this);
        listDescription.setAdapter(adapter);

        listDescription.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    JSONObject temp = arrayDescription.getJSONObject(position);
                    // Only the "isImage" flag decides here, trimmed and compared
                    // case-insensitively, so "True " counts. Entries without the key are ignored.
                    if (temp.has("isImage") && temp.getString("isImage").trim().toLowerCase().equals("true")) {
                        String url = temp.getString("imagePath");

                        Intent intent = new Intent(E_D_A.this, W_I_X.class);
                        intent.putExtra("url", url);
                        intent.putExtra("type", "image");
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // An image entry lacking "imagePath" ends here and nothing is opened.
                    e.printStackTrace();
                }


            }
        });
    }



    /**
     * Holds the context only to reach the layout inflater service.
     */
    private class ListAdapter extends BaseAdapter {
        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Called on every layout; the array stays empty when getData could not read it.
            return arrayDescription.length();
        }

        @Override
        public Object getItem(int position) {
            // Stays null when the element at this index is not a JSON object.
            JSONObject obj = null;
            try {
                obj = arrayDescription.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it always matches the index into arrayDescription.
            return position;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            // Returned unchanged when neither branch below matches or a key is missing.
            // convertView is ignored, so each call builds a fresh row.
            View listViewItem = new ListView(context);

            try {
                JSONObject obj = arrayDescription.getJSONObject(position);

                // An image row needs "isImage" true and "istext" false. If either key is absent,
                // getString throws and the empty default row is returned.
                if (obj.getString("isImage").trim().toLowerCase().equals("true")
                        && obj.getString("istext").trim().toLowerCase()
                        .equals("false")) {

                    listViewItem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.topic_list_image, parent, false);
                    ImageView image = (ImageView) listViewItem
                            .findViewById(R.id.imgTopic);
                    ImageLoader.getInstance().displayImage(
                            obj.getString("imagePath"), image);

                    TextView txtCaption = (TextView) listViewItem.findViewById(R.id.txtCaption);

                    // A missing "caption" throws here after listViewItem already holds the image
                    // row, so that row is returned without a caption.
                    if (obj.getString("caption") != null) {
                        txtCaption.setText(obj.getString("caption"));
                    }

                }

                // Mirror of the image test. Entries flagged both true or both false match neither
                // branch and keep the empty default row.
                if (obj.getString("istext").trim().toLowerCase().equals("true")
                        && obj.getString("isImage").trim().toLowerCase()
                        .equals("false")) {

                    listViewItem = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.topic_list_item, parent, false);
                    TextView txtTopicText = (TextView) listViewItem
                            .findViewById(R.id.txtTopicText);
                    txtTopicText.setText(obj.getString("text"));
                    // Linkify.ALL makes web URLs, email addresses, phone numbers and map addresses
                    // in the text clickable.
                    Linkify.addLinks(txtTopicText, Linkify.ALL);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }catch(Exception ex){
                // Any other exception only prints its message, and whatever row was built so far
                // is returned.
                System.out.println(ex.getMessage());
            }
            return listViewItem;
        }


    }
}
