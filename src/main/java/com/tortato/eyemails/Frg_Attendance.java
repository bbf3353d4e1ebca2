/*
 * Shows a student's absence count and a list of absence days with their reasons, using a JSON
 * response passed in through newInstance. onCreate parses the response into the count and two
 * parallel lists, holding one formatted date and one reason per absence. onActivityCreated then
 * shows the count and attaches the inner adapter, which reads those lists directly to draw one
 * sticky header and one row per absence. Parsing has to happen in onCreate first, since the count
 * view and the adapter use whatever it left.
 */
package com.tortato.eyemails;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class Frg_Attendance extends Fragment {
    private static final String TAG_ARRAY = "Attendance";
    private static final String RESPONSE = "result";
    /**
     * mTotalCount stays null if parsing fails before Count is read.
     */
    private String mResponse,mTotalCount;
    /**
     * The lists start empty, so the adapter has zero rows when there are no arguments or parsing
     * fails early.
     */
    private ArrayList<String> headers = new ArrayList<String>();
    private ArrayList<String> list_items = new ArrayList<String>();


    public Frg_Attendance() {

    }
    /**
     * Stores the raw response under the result key, where onCreate looks for it.
     */
    public static Frg_Attendance newInstance(String param1) {
        Frg_Attendance fragment = new Frg_Attendance();
        Bundle args = new Bundle();
        args.putString(RESPONSE, param1);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mResponse = getArguments().getString(RESPONSE);
            parseData(mResponse);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_attendance, container, false);

    }
    /**
     * Expects "Attendance" to hold "Count" and an "AbsenceDays" array. If either read fails,
     * headers and list_items stay empty.
     */
    public void parseData(String data)
    {
        try {
            JSONObject temp = new JSONObject(data).getJSONObject(TAG_ARRAY);
            mTotalCount = temp.getString("Count");
            // AbsenceDays is read as a string and reparsed as an array.
            JSONArray myArray = new JSONArray(temp.getString("AbsenceDays"));
            // The lists are replaced only after Count and AbsenceDays were read, and an error
            // inside the loop keeps the entries added before it.
            headers = new ArrayList<String>();
            list_items = new ArrayList<String>();
            for (int i=0; i<myArray.length();i++) {
                JSONObject ins_obj = myArray.getJSONObject(i);
                // Each AbsenceDay must be dd-MM-yyyy. It is reformatted to weekday name, unpadded
                // day, month name and year in the device's default locale, and an unparseable day
                // stops the loop.
                SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
                Date temp_date = dt.parse(ins_obj.getString("AbsenceDay"));
                dt = new SimpleDateFormat("EEEE d, MMMM yyyy ");
                String date = dt.format(temp_date);
                // headers and list_items stay in step: index i is the date and reason of the same
                // absence.
                headers.add(date);
                list_items.add(ins_obj.getString("AbsenceReason"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView txtCount = (TextView) getView().findViewById(R.id.txtNbrAbs);
        txtCount.setText(mTotalCount);
        StickyListHeadersListView stickyList = (StickyListHeadersListView)getView().findViewById(R.id.lst_attendance);
        // The application context is kept by the adapter and used only to get the layout inflater.
        MyAdapter adapter = new MyAdapter(getActivity().getApplicationContext());
        stickyList.setAdapter(adapter);
    }

    private class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private Context context;

        public MyAdapter(Context context){
            this.context = context;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listViewHeader = layoutInflator.inflate(R.layout.header_lst_attendance, parent, false);
            TextView txtItem = (TextView) listViewHeader.findViewById(R.id.txtheader_lst_attendance);
            // The header shows the formatted date of the absence at this position.
            txtItem.setText(headers.get(position));
            return listViewHeader;
        }

        @Override
        public long getHeaderId(final int position) {
            // every absence day gets its own header
            return position;
        }

        @Override
        public int getCount() {
            return list_items.size();
        }

        @Override
        public Object getItem(int position) {
            return list_items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh and shows the absence reason; convertView is not reused.
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View listViewItem = layoutInflator.inflate(R.layout.list_attendance_item, parent, false);
            TextView txtItem = (TextView) listViewItem.findViewById(R.id.txtItem_lst_attendance);
            txtItem.setText(list_items.get(position));
            return listViewItem;
        }

    }
}
