/*
 * Shows a month calendar with an icon on every day that an event covers, and lists the events of
 * whichever day is picked. A factory packs three JSON strings into the fragment's arguments, and
 * onCreate unpacks them. onActivityCreated then parses them, fills the header text and icon, and
 * builds a Caldroid month view from a map of marked days. The selection listener reads the same
 * parsed events object. It also keeps the last picked date, so that date's cell can be restored on
 * the next pick.
 */
package com.tortato.eyemails;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Frg_Calendar extends Fragment {
	private ImageView imgCal;
	private TextView txtCal;
	private CaldroidFragment caldroidFragment;
    /**
     * Both start as empty objects, so if parsing fails later, reads from them throw a
     * JSONException that is caught rather than failing on null.
     */
    private JSONObject obj = new JSONObject(), events = new JSONObject();
    private String main_array,title,myEvents;
    private JSONArray arrayTopics,arrTXT;
    /**
     * Last date the user picked, or null before the first pick; the listener uses it to restore
     * that cell's look on the next pick.
     */
    private Date selectedDate;
    private SimpleDateFormat formatter;
    /**
     * Fixed-width year-month-day text, so comparing these strings orders days the same way as
     * comparing the dates.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Maps each marked day to the event icon drawable; setEvents fills it and setCalendar hands it
     * to the calendar.
     */
    private HashMap dateMap =new HashMap();
   	private DisplayImageOptions defaultOptions;
   	/**
   	 * Key of the events array inside the events JSON.
   	 */
   	private static final String TAG_ARRAY = "Recordes";
   	private ArrayList array;
	private String url="http://calendar-host.example/MyWebService.asmx/Getevents?";
	/**
	 * Whether the last picked date had at least one event, which decides how its cell is restored.
	 */
	private boolean hasEvent = false;
	private boolean undo=false;
	
	
	  /**
	   * Keys stored here must match the ones onCreate reads: "events", "main_array" and "title".
	   */
	  public static Frg_Calendar newInstance(String param1, String param2, String param3) {
		  Frg_Calendar fragment = new Frg_Calendar();
	        Bundle args = new Bundle();
	        args.putString("events",param1);
	        args.putString("main_array", param2);
	        args.putString("title", param3);
	        fragment.setArguments(args);
	        return fragment;
	        
}
	  
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 if (getArguments() != null) {
			 main_array = getArguments().getString("main_array");
	         title = getArguments().getString("title");
	         myEvents = getArguments().getString("events");
	        }	    
		}
	
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   Bundle savedInstanceState) {
		// Inflate the layout container
		 
		 return inflater.inflate(R.layout.frg_calendar, container, false);
		  
  	}
	
	
	@Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 // formatter must exist before setCalendar runs, because setEvents uses it to cut the time
		 // of day off each start date.
		 formatter= new SimpleDateFormat("dd MMM yyyy");

		 // The order matters: formatData parses obj and events, which setView and setCalendar then
		 // read. If either JSON string fails to parse, the error is only logged and that field
		 // stays empty.
		 setConfig();
		 formatData();
		 setView();
		 setCalendar();
		 
		
	}
	
	
	public void setConfig(){
		 // Images are cached on disk but not in memory; this setup must run before setView asks
		 // the loader for the icon.
		 defaultOptions=new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build(); 
		 ImageLoaderConfiguration cfg = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(defaultOptions).build();
		 ImageLoader.getInstance().init(cfg);    
	}
	
	
	public void formatData(){
		 getActivity().setTitle(title);
		 
		 try {
			// Parsing events is nested inside this try, so if main_array fails to parse, neither
			// events nor arrayTopics is set.
			obj=new JSONObject(main_array);
			try {
				 events=new JSONObject(myEvents); 


			} catch (JSONException e) {
				e.printStackTrace();
			}
			arrayTopics = new JSONArray(obj.getString("Topics"));
		} catch (JSONException e) {
			e.printStackTrace();
		}	 
	
	}
	
	
	public void setView(){
		txtCal=(TextView)getView().findViewById(R.id.txtCal);
		imgCal=(ImageView)getView().findViewById(R.id.imgCal);
	
				
		try {
			// A missing calendarText ends this block, so the icon is not loaded either.
			txtCal.setText(obj.getString("calendarText"));
			ImageLoader.getInstance().displayImage(obj.getString("calendarIcon"), imgCal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
	}
	
	
	public void setCalendar(){
		 
		 caldroidFragment = new CaldroidFragment();
         Bundle args = new Bundle();
         Calendar cal = Calendar.getInstance();
         // Calendar.MONTH counts from 0, so one is added before it is passed as the month to show.
         args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
         args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
         

         // dateMap must be filled before it is handed to the calendar below.
         setEvents();
         
  	  	 setCalendarListener();
  	  	 
  	  	 caldroidFragment.setBackgroundDrawableForDates(dateMap);
  	  	 caldroidFragment.refreshView();
  	  	 
  	  	 
         caldroidFragment.setArguments(args);       
         FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
         // The month view is placed into the calendar1 container, replacing whatever fragment was
         // there.
         t.replace(R.id.calendar1, caldroidFragment);
         t.commit();
 
		
	}
	
	
	public void setEvents(){
		
	  	try {
	  		JSONArray arrTemp = events.getJSONArray(TAG_ARRAY);
	  		int colorSet=0;
	  		for(int i=0;i<arrTemp.length();i++){
	  		
	  			final JSONObject aEvent =arrTemp.getJSONObject(i);
	  			colorSet+=10;
			      

	  			// The digits between the first "(" and the first ")" are read as milliseconds
	  			// since the epoch; for example, "x(1500)y" gives a date 1500 ms after the epoch.
	  			Date start_date = new Date(Long.parseLong(aEvent.getString("start").substring(aEvent.getString("start").indexOf("(")+1,aEvent.getString("start").indexOf(")"))));
	  		    Date end_date  = new Date(Long.parseLong(aEvent.getString("end").substring(aEvent.getString("end").indexOf("(")+1,aEvent.getString("end").indexOf(")"))));
	  		    
	  		    try{
	  		    String temp_date=formatter.format(start_date);
	  		    // Formatting without a time and parsing back gives midnight of the start day, so
	  		    // the start day is marked whatever its start hour.
	  		    Date Date_iterator=formatter.parse(temp_date);
	  		    
	  		   DateIncrementor incrementor=new DateIncrementor();
	  		    
	  		    // Every day up to and including the end date is marked, across month and year ends.
	  		    while(!Date_iterator.after(end_date)){
	  		    	
	  		    	dateMap.put(Date_iterator,ContextCompat.getDrawable(getActivity(),R.drawable.event_calendar_icon));
	  		    	// addDays returns a new Date, so changing its time below does not alter the
	  		    	// key just stored in the map.
	  		    	Date_iterator=incrementor.addDays(Date_iterator, 1);
	  		    	// After the first step, the iterator carries the end's time of day, so it
	  		    	// never passes the end on the last day and that day is included.
	  		    	Date_iterator.setHours(end_date.getHours());
	  		    	Date_iterator.setMinutes(end_date.getMinutes());
	  		    	Date_iterator.setSeconds(end_date.getSeconds());
	  		    	
	  		     	
	  		    }
	  			
	  		    }catch(ParseException e){
	  		    	e.printStackTrace();
	  		    }
	  		    



	  		  }
	  		} catch (JSONException e1) {
	  			e1.printStackTrace();
	  		}
	 
		
	}
	

	public void setCalendarListener(){
		
		 final CaldroidListener listener = new CaldroidListener() {
         	  

             @Override
             public void onSelectDate(Date date, View view) {
           	 


                 try{
            	
            	//Clear last select date
              	if(selectedDate!=null){
                 	 // The previous pick gets its event icon back if it had an event; otherwise
                 	 // its background is cleared.
                 	 if(hasEvent){
		    		  	
                 		 caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(getActivity(),R.drawable.event_calendar_icon),selectedDate);
    		  	  }else{

 		  	  			caldroidFragment.clearBackgroundDrawableForDate(selectedDate);
    		  	  	}
		  	  
                 	 // Reset here; the event loop below sets it again only if the new date matches
                 	 // an event.
                 	 hasEvent=false;
              	}

                
               /*
                * Set selected date blue
                */
               caldroidFragment.setBackgroundDrawableForDate(ContextCompat.getDrawable(getActivity(),R.color.caldroid_sky_blue),date);
               selectedDate=date;
              
               caldroidFragment.refreshView();                
                 
	  			
                 final TextView txtDescription=(TextView)getView().findViewById(R.id.txtEventDescription);
                 final LinearLayout linearDescription=(LinearLayout) getView().findViewById(R.id.linearEventDescription);
                		 
                 // The panel starts as "No Events" with no rows; the first matching event hides
                 // that text and shows the list.
                 txtDescription.setText("No Events");
            	 txtDescription.setVisibility(View.VISIBLE);
            	 linearDescription.setVisibility(View.INVISIBLE);			
            	 linearDescription.removeAllViews();
                 
	  			JSONArray arrTemp = events.getJSONArray(TAG_ARRAY);
	  		
	  			for(int i=0;i<arrTemp.length();i++){
	  			
	  				JSONObject aEvent =arrTemp.getJSONObject(i);
			      
		  			Date start_date = new Date(Long.parseLong(aEvent.getString("start").substring(aEvent.getString("start").indexOf("(")+1,aEvent.getString("start").indexOf(")"))));
		  		    Date end_date  = new Date(Long.parseLong(aEvent.getString("end").substring(aEvent.getString("end").indexOf("(")+1,aEvent.getString("end").indexOf(")"))));
	          
		  		    
		  		    // The picked day must fall within the event's days; the time of day is ignored.
		  		    String day = dayFormat.format(date);
		  		    // Example: a picked day "20240305" lies between "20240303" and "20240305", so
		  		    // it matches.
		  		    if( day.compareTo(dayFormat.format(start_date)) >= 0 && day.compareTo(dayFormat.format(end_date)) <= 0 ){
		  				
		  				hasEvent=true;
		  				txtDescription.setVisibility(View.INVISIBLE);
		            	linearDescription.setVisibility(View.VISIBLE);	 
		  				
	            	//Set Dynamically                        	
	            	TextView txtDescriptions=new TextView(getActivity());
	            	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); // (width, height)
	            	llp.setMargins(0, 0, 0, 10);
	            	txtDescriptions.setLayoutParams(llp);
	            	txtDescriptions.setPadding(10, 5, 10, 5);
	            	txtDescriptions.setBackgroundResource(R.drawable.cell_shape);
	            	txtDescriptions.setText(aEvent.getString("title"));
	            	txtDescriptions.setTextColor(Color.parseColor(aEvent.getString("backgroundColor")));
	            	// The tag keeps the event's index, so the click handler reads that event back
	            	// from the events array.
	            	txtDescriptions.setTag(i);
	            	txtDescriptions.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
			  					JSONArray arrTemp = events.getJSONArray(TAG_ARRAY);
			  					JSONObject aEvent =arrTemp.getJSONObject((Integer) v.getTag());
			  					
			  					//Intent to show event detail
			  					Intent intent =new Intent(getActivity(),E_D_A.class);
			  					intent.putExtra("event_title", aEvent.getString("title"));
			  					intent.putExtra("title", title);
			  					intent.putExtra("description", aEvent.toString());
			  					startActivity(intent);			  					
			  				
			  				} catch (JSONException e) {
			  					e.printStackTrace();
			  				}
							
						}
					});

					
	            	linearDescription.addView(txtDescriptions);
	            	  		
		  		    }
		  			
		  					  	
			  	}
	 
	 			}catch(JSONException e){
          	 	e.printStackTrace();
	 			}
	 			// This runs even when reading events fails, so the new highlight still shows.
	 			caldroidFragment.refreshView();

             }	  			
	 
	 		}; 	  
	 			
	 			caldroidFragment.setCaldroidListener(listener);
		 	  
	}
	
	private class DateIncrementor{
		
		/**
		 * Calendar.add rolls over month and year ends, so 31 Dec plus one day gives 1 Jan of the
		 * next year.
		 */
		protected Date addDays(Date date,int days){
	         Calendar cal=Calendar.getInstance();
	         cal.setTime(date);
	         cal.add(Calendar.DATE, days);
	     
	         return cal.getTime();
			
		}
		
	}

}
