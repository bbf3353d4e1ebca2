/*
 * Shows a student's homework for the day picked in a date picker, using a JSON response passed in
 * through newInstance. onCreate reparses the response's agenda array. onActivityCreated sets the
 * picker to today and calls onDateChanged once by hand. Each date change then rebuilds three
 * parallel lists (subject names, staff names and assignment arrays), with one index per subject.
 * The inner adapter reads those outer fields directly and draws one sticky header and one row per
 * subject, and attachment rows get a button that hands the attachment URL to the system
 * DownloadManager.
 */
package com.tortato.eyemails;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Frg_Agenda extends Fragment implements DatePicker.OnDateChangedListener
{
    private static final String TAG_ARRAY = "StudentAgenda";
    private static final String TAG_HW = "AgendaHW";
    /**
     * Raw response string taken from the arguments; only parseData reads it.
     */
    private String mData;
    /**
     * Starts as an empty array so onDateChanged can loop over it even when no arguments were given
     * or parseData failed.
     */
    private JSONArray Agenda = new JSONArray();
    private JSONArray HomeWork;
    private static final String STAFF_PRE = "By: ";
    /**
     * headers and staff run parallel with list_items: index i in each belongs to the same subject
     * of the selected day, and the adapter indexes all three by list position.
     */
    private ArrayList<String> headers,staff;
    private ArrayList<JSONArray> list_items;
    /**
     * Scratch list that parseListItems rebuilds for one row at a time and getView reads right
     * after; it holds assignment text Strings and attachment JSONObjects.
     */
    private ArrayList<Object> parsed_list_items;

    /**
     * Both formats are dd-MM-yyyy; onDateChanged parses with one and formats with the other to
     * zero-pad the picker's day and month.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat(
            "dd-MM-yyyy");
    private SimpleDateFormat dateParser = new SimpleDateFormat("dd-MM-yyyy");
    private AgendaAdapter adapter;
    DatePicker mDatePicker;
    private StickyListHeadersListView stickyList;
    private TextView txtNullAssignment;
    private DownloadManager mgr;
    private long myDownloadReference;
    private String url;
    DisplayImageOptions defaultOptions;

    /**
     * Stores the raw response under the data key, where onCreate reads it back, so the fragment
     * must be built here to show any agenda.
     */
    public static Frg_Agenda newInstance(String response) {
        Frg_Agenda fragment = new Frg_Agenda();
        Bundle args = new Bundle();
        args.putString("data", response);
        fragment.setArguments(args);
        return fragment;
    }

    public Frg_Agenda()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mData = getArguments().getString("data");
            // Agenda is filled only when arguments exist. Without them it stays empty and every
            // day shows no assignments.
            parseData();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_student_agenda, container, false);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setConfig runs before the list is filled because getView loads attachment logos through
        // the ImageLoader singleton it initialises.
        setConfig();
        mDatePicker = (DatePicker)getView().findViewById(R.id.datePicker);
        stickyList = (StickyListHeadersListView)getView().findViewById(R.id.lst_agenda);
        txtNullAssignment = (TextView)getView().findViewById(R.id.txtNullHW);
        Calendar calendar = Calendar.getInstance();
        mDatePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        // Called by hand so the list shows today's homework as soon as the screen opens, without
        // waiting for the user to change the date.
        onDateChanged(mDatePicker,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
    }
    public void setConfig()
    {

        // Images are cached in memory and on disk, and three drawables are shown for an empty URI,
        // a failed load and a load in progress.
        defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_media_pause)
                .showImageOnFail(R.drawable.eye)
                .showImageOnLoading(R.drawable.ajax_loader)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.MAX_PRIORITY)
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .build();
        // Initialises the process-wide ImageLoader instance with these defaults, which
        // displayImage in getView then uses.
        ImageLoader.getInstance().init(config);
    }

    public void parseData()
    {
        try {
            JSONObject temp = new JSONObject(mData);
            // The agenda value is read as a string and reparsed, so it works whether the server
            // sends an array or an array serialised as a string. On a JSONException, Agenda keeps
            // its previous value, which is an empty array on first use.
            Agenda = new JSONArray(temp.getString(TAG_ARRAY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        if (!mDatePicker.isHovered()) {
            // Fresh lists on each call, so the previous day's subjects never mix with the new
            // day's.
            headers = new ArrayList<String>();
            staff = new ArrayList<String>();
            list_items = new ArrayList<JSONArray>();
            // monthOfYear is zero-based, hence the +1, and the string is not zero-padded: day 5
            // with month index 2 gives 5-3-year. Parsing and reformatting it below turns that into
            // 05-03-year so it can be compared with AgendaDay.
            String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
            try {
                Date temp_date = dateParser.parse(date);
                date = formatter.format(temp_date);

                // Every agenda entry whose AgendaDay matches adds its subjects, so two entries for
                // the same day would be shown together.
                for (int i = 0; i < Agenda.length(); i++) {
                    JSONObject temp = Agenda.getJSONObject(i);
                    if (date.equals(temp.getString("AgendaDay"))) {
                        // AgendaHW and Assignments are read as strings and reparsed as arrays,
                        // like the top-level agenda.
                        JSONArray arrayHW = new JSONArray(
                                temp.getString(TAG_HW));
                        for (int j = 0; j < arrayHW.length(); j++) {
                            JSONObject hwTemp = arrayHW
                                    .getJSONObject(j);
                            headers.add(hwTemp.getString("SubjectName"));
                            staff.add(hwTemp.getString("StaffName"));
                            JSONArray arrayAssignment = new JSONArray(
                                    hwTemp.getString("Assignments"));
                            list_items.add(arrayAssignment);
                        }
                    }
                }
                // A JSON or parse error jumps to the catch blocks below, so neither the list nor
                // the empty-state text changes visibility, and the lists keep whatever was added
                // before the error.
                if (headers.size() > 0 && staff.size() > 0 && list_items.size() > 0) {
                    txtNullAssignment.setVisibility(View.INVISIBLE);
                    stickyList.setVisibility(View.VISIBLE);
                    // The adapter is created once. Later changes notify it, so the list reads the
                    // new list_items.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new AgendaAdapter(getActivity()
                                .getApplicationContext());
                        stickyList.setAdapter(adapter);
                    }
                } else {
                    // With no subjects, an existing adapter is still notified so it reports a
                    // count of zero from the new empty list.
                    stickyList.setVisibility(View.INVISIBLE);
                    txtNullAssignment.setVisibility(View.VISIBLE);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Creates the EyeSchool folder on external storage if needed, then queues the file with the
     * system DownloadManager, which runs the download outside this fragment.
     */
    public void file_download(String fileUrl) {
        File direct = new File(Environment.getExternalStorageDirectory()
                + "/EyeSchool");

        if (!direct.exists()) {
            direct.mkdirs();
        }

        mgr = (DownloadManager) getActivity().getSystemService(
                Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(fileUrl);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // Downloads may use Wi-Fi or mobile data but not roaming, and the notification stays after
        // completion. The file name is the URL's text from its last slash on, slash included: a
        // URL ending in /notes.pdf saves as /notes.pdf under EyeSchool.
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Download")
                .setDescription("Downloading File")
                .setDestinationInExternalPublicDir
                        ("/EyeSchool",
                                fileUrl.substring(fileUrl.lastIndexOf("/")))
                .setVisibleInDownloadsUi(true)
                .setShowRunningNotification(true)
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        myDownloadReference = mgr.enqueue(request);
    }
    /**
     * Holds no data of its own: every method reads the outer fragment's headers, staff and
     * list_items fields, so each position is one subject with its header above it.
     */
    private class AgendaAdapter extends BaseAdapter implements
            StickyListHeadersAdapter {
        private Context context;

        public AgendaAdapter(Context context) {
            this.context = context;
        }

        /**
         * Flattens subject pos into display entries. Each assignment adds its text if non-empty,
         * then the whole assignment object if its Attachments is non-empty, so one assignment can
         * yield zero, one or two entries. A missing key skips only the rest of that assignment.
         */
        private void parseListItems(int pos)
        {
            parsed_list_items = new ArrayList<Object>();
            JSONArray innerarr = list_items.get(pos);
            for(int j=0;j<innerarr.length();j++)
            {
                try {
                    JSONObject innerTemp = innerarr.getJSONObject(j);
                    if(!innerTemp.getString("AssignmentText").equals(""))
                        parsed_list_items.add(innerTemp.getString("AssignmentText"));
                    if(!innerTemp.getString("Attachments").equals(""))
                        parsed_list_items.add(innerTemp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        @Override
        public View getHeaderView(final int position, View convertView,
                                  ViewGroup parent) {
            LayoutInflater layoutInflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listViewHeader = layoutInflator.inflate(
                    R.layout.header_lst_agenda, parent, false);

            TextView txtTitle = (TextView) listViewHeader
                    .findViewById(R.id.txtheader_title_agenda);
            TextView txtStaff = (TextView) listViewHeader
                    .findViewById(R.id.txtheader_staff_agenda);
            // The header title is the subject name, and the second line is the staff name prefixed
            // with By:.
            txtTitle.setText(headers.get(position));
            txtStaff.setText(STAFF_PRE + staff.get(position));


            return listViewHeader;
        }

        @Override
        public long getHeaderId(final int position) {
            // every subject gets its own header
            return position;
        }

        @Override
        public int getCount() {
            // One row per subject of the selected day, not per assignment.
            return list_items.size();
        }

        @Override
        public Object getItem(int position) {
            JSONArray item = list_items.get(position);
            JSONObject jsonObject = null;
            // Returns null when the lookup throws JSONException.
            try {
                jsonObject = item.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            View listViewItem;
            LayoutInflater layoutInflator;

            // One subject with a single assignment and no attachment shows just that assignment's
            // text. Anything more gets the full layout built from parseListItems.
            if(list_items.size() < 2 && list_items.get(position).length() == 1
                    && list_items.get(position).optJSONObject(0).optString("Attachments").equals("")) {
                layoutInflator = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listViewItem = layoutInflator.inflate(
                        R.layout.list_agenda_single_item, parent, false);
                TextView txtItem = (TextView) listViewItem.findViewById(R.id.txtItem_lst_agenda);
                try {
                    txtItem.setText(list_items.get(position).getJSONObject(0).getString("AssignmentText"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        else {
                // Reached when the day has two or more subjects, or this subject has several
                // assignments or an attachment. Each entry from parseListItems becomes its own
                // child row inside linear_agenda, in the same order.
                layoutInflator = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listViewItem = layoutInflator.inflate(
                        R.layout.list_agenda_multiple_item, parent, false);
                parseListItems(position);
                LinearLayout linearLayout = (LinearLayout) listViewItem.findViewById(R.id.linear_agenda);
                View InnerView;
                for(int i=0;i<parsed_list_items.size();i++) {  //parsed_list_item = will be a json object or a string item
                    try {
                                // The exact runtime class decides the row type: JSONObject entries
                                // are attachments and String entries are assignment text.
                                if (parsed_list_items.get(i).getClass() == JSONObject.class) {
                                    JSONObject inner_temp = (JSONObject) parsed_list_items.get(i);
                                    InnerView = layoutInflator.inflate(R.layout.list_agenda_file_item, parent, false);
                                    ImageView img = (ImageView) InnerView.findViewById(R.id.imgFile_agenda);
                                    // The logo is loaded asynchronously by ImageLoader with the
                                    // defaults from setConfig.
                                    ImageLoader.getInstance().displayImage(inner_temp.getString("AttachmentsLogo"),img);
                                    Button btndownload = (Button) InnerView.findViewById(R.id.btnDownload);
                                    // The attachment URL is stored in the button's tag so the
                                    // click handler can read it back and pass it to file_download.
                                    btndownload.setTag(inner_temp.getString("Attachments"));
                                    btndownload.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            file_download(v.getTag().toString());
                                        }
                                    });
                                    linearLayout.addView(InnerView);
                                } else if(parsed_list_items.get(i).getClass() == String.class) {
                                    InnerView = layoutInflator.inflate(
                                            R.layout.list_agenda_single_item, parent, false);
                                    TextView txtItem = (TextView) InnerView.findViewById(R.id.txtItem_lst_agenda);
                                    txtItem.setText(parsed_list_items.get(i).toString());
                                    linearLayout.addView(InnerView);
                                }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return listViewItem;
        }
    }
}
