/*
 * Shows a scrolling list of notification records for the current user and school. The list starts
 * from a JSON array passed in through the fragment arguments. onCreate parses the arguments into
 * fields, onActivityCreated wires a pull-to-refresh handler and the list, and the adapter's
 * getView asks for the next page when it renders the last row. Both network tasks read the shared
 * url field, which AddParamsToURl sets just before each task runs, and both write the static
 * jsonString. Refresh replaces the notifications array, while paging appends to it. Tapping an
 * image or file row, or a gallery image, opens W_I_X with the URL and a type extra.
 */
package com.tortato.eyemails;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Frg_list_notification extends Fragment {
	private SwipeRefreshLayout swipeContainer;
	private SharedPreferences preferences;
	DisplayImageOptions defaultOptions;
	/**
	 * These argument values are static, so they are shared by every instance of this fragment, and
	 * the last onCreate to run sets them for all.
	 */
	private static String array;
	/**
	 * Holds the body cut out of the last reply by either task. It is reset to null at the start of
	 * each doInBackground, so a request that fails anywhere returns null.
	 */
	private static String jsonString;
	private static String str_not;
	private static String title;
	private static String menuJsonString;
	private JSONObject obj;
	private ListView list;
	/**
	 * Rows backing the adapter. Refresh replaces this array and load-more extends it in place;
	 * getCount, getView and every click handler index into it by list position.
	 */
	private static JSONArray notifications;
	private ListAdapter adapter;
	/**
	 * Full request URL, written by AddParamsToURl and read by whichever task is executed next.
	 */
	private String url;
	/**
	 * Set when a page comes back failed or as "-1". It stops getView from requesting more pages
	 * until a successful refresh clears it.
	 */
	private boolean isFinishedLoading = false;
	/**
	 * True while a page request is in flight, so rendering the last row again does not start a
	 * second request.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Index of the last page requested. It starts at 1, is reset by refresh and onActivityCreated,
	 * and is raised by one in didLoadMore before each paged request.
	 */
	private static int page_index = 1;
	/*
	 * gallery
	 */
	private Gallery img_gallery;
	private ArrayList<String> arr_gallery;
	private ArrayList<Bitmap> bit_imgs;
	/**
	 * Key of the row array inside the reply object, read by both tasks.
	 */
	private  final static String TAG_ARRAY = "Recordes";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			// Expects the four keys written by newInstance. A JSONException from either parse is
			// only printed, so a bad notifications string also leaves obj unassigned.
			Bundle args = getArguments();
			str_not = args.getString("notifications");
			 array=args.getString("array");
			 title=args.getString("title");
			menuJsonString=args.getString("menuJsonString");
		
			notifications = new JSONArray(str_not);
			obj = new JSONObject(menuJsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paging state is reset for each new view because page_index is static and may still hold
		// the count from an earlier instance.
		page_index=1;
		isFinishedLoading=false;
		swipeContainer = (SwipeRefreshLayout)getView().findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Refresh calls the non-paged endpoint, since indexed is false and no PageIndex is
            	// sent, and restarts paging from page 1.
            	page_index=1;
            	swipeContainer.setRefreshing(true);
                try {
	                String url="http://portal-one.example/MyWebService.asmx/GetNotificationNew?";
	                preferences = getActivity().getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
	                String user_id = preferences.getString("user_id", null);
	                String user_category = preferences.getString("user_category",null);
	                // SchoolID comes from the menu JSON passed in as menuJsonString.
	                String school_id = obj.getString("SchoolID");
	                AddParamsToURl(url, school_id, user_id,user_category,0,false);
	                RefreshNotification refreshNotification = new RefreshNotification();
	                refreshNotification.execute();	                
                } catch (JSONException e) {
					e.printStackTrace();
				}
            }
        });
		// The image loader is set up before the adapter is attached because getView calls
		// ImageLoader.getInstance().displayImage for image and file rows.
		setConfig();
		initListNotification();
	}

	/**
	 * Packs the four strings into the arguments Bundle that onCreate reads back. notifications
	 * must be JSON array text and menuJsonString JSON object text, or parsing fails in onCreate.
	 */
	public static Frg_list_notification newInstance(String notifications,String array,String title ,String menuJsonString) {
		Frg_list_notification fragment = new Frg_list_notification();
		Bundle args = new Bundle();
		args.putString("notifications", notifications);
		args.putString("array", array);
		args.putString("title", title);
		args.putString("menuJsonString", menuJsonString);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds display options with memory and disk caching and placeholders for empty, failed and
	 * loading images. It then initialises the process-wide ImageLoader singleton with them on the
	 * thread pool executor.
	 */
	public void setConfig() {
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.ic_media_pause)
				.showImageOnFail(R.drawable.eye)
				.showImageOnLoading(R.raw.ajax_loader)
				.imageScaleType(ImageScaleType.NONE).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(defaultOptions)
				.threadPriority(Thread.MAX_PRIORITY)
				.taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR).build();
		ImageLoader.getInstance().init(config);

	}

	/**
	 * Binds the adapter to the list. Tapping an Image or File row opens W_I_X; rows of any other
	 * type do nothing on tap.
	 */
	public void initListNotification() {
		list = (ListView) getView().findViewById(R.id.listNotification);
		adapter = new ListAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {

					 // The tapped position is used directly as an index into notifications,
					 // matching how the adapter renders rows.
					 JSONObject obj = notifications.getJSONObject(position);
					 if(obj.getString("Type").equals("Image")){
						 String url=obj.getString("message");
						 Intent intent=new Intent(getActivity(),W_I_X.class);
							intent.putExtra("url",url);
							intent.putExtra("type", "image");
							startActivity(intent);
						 
					 }
					 else if(obj.getString("Type").equals("File")){
						 String url=obj.getString("message");
						 Intent intent=new Intent(getActivity(),W_I_X.class);
							intent.putExtra("url",url);
							intent.putExtra("type", "file");
							intent.putExtra("notifications",array);
							intent.putExtra("label", title);
							intent.putExtra("schoolInf", menuJsonString);
							startActivity(intent);
					 }
					

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				catch(Exception e){
					
				}

			}
		});

	}
	
	/**
	 * Requests the next page from the paged endpoint. page_index is raised before the request, so
	 * after the initial page 1 the first call asks for page 2. The request is sent when either
	 * user_id or user_category is stored. If neither is stored, the index is still raised but
	 * nothing is sent.
	 */
	public void didLoadMore() {
		try {
			url="http://portal-two.example/mywebservice.asmx/GetNotificationWithPaging?";
			preferences = getActivity().getSharedPreferences("TortaTo_shared", Context.MODE_PRIVATE);
			String user_id = preferences.getString("user_id", null);
			String user_category = preferences.getString("user_category",null);

			String school_id = obj.getString("SchoolID");
			page_index +=1;
			if (user_id != null || user_category != null) {
	
				AddParamsToURl(url, school_id, user_id,user_category,page_index,true);
				isLoadingMore = true; // one page at a time
				loadMoreNotification loadNotifications = new loadMoreNotification();
				loadNotifications.execute();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends SchoolID, UserID and UserCategory as a URL-encoded query to the given base, plus
	 * PageIndex when indexed is true. The result is stored in the url field rather than returned.
	 * For example, school 7, user 3, category 2 and index 2 give
	 * SchoolID=7&UserID=3&UserCategory=2&PageIndex=2 after the base.
	 */
	private void AddParamsToURl(String url, String schoolId, String userId,String category,int index ,boolean indexed) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("SchoolID", schoolId));
		nameValuePairs.add(new BasicNameValuePair("UserID", userId));
		nameValuePairs.add(new BasicNameValuePair("UserCategory", category));
		if(indexed){
			nameValuePairs.add(new BasicNameValuePair("PageIndex", Integer.toString(index)));
 
		}
		String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
		this.url = url + paramString;
	}

	/**
	 * Fetches the first page again and replaces the whole list with it, stopping the swipe spinner
	 * when done.
	 */
	public class RefreshNotification extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			// Relaxes StrictMode checks for this worker thread before the blocking HTTP call.
			StrictMode.setThreadPolicy(policy);
			jsonString = null; // nothing from an earlier request
			try {

				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpGet httpget = new HttpGet(url);

				httpget.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				HttpResponse response = httpClient.execute(httpget);

				// Get the response
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {

					// A Simple JSON Response Read
					InputStream in = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					in.close();
					String Result = builder.toString();
					String arrayBegin = "{";
					String arrayEnd = "</string>";
					// The reply wraps the JSON in a string element, so the body is cut from the
					// first "{" up to the closing tag. For example,
					// <string>{"Recordes":[...]}</string> gives {"Recordes":[...]}. If either
					// marker is missing, indexOf gives -1, substring throws, and null is returned.
					int start_index = Result.indexOf(arrayBegin);
					int end_index = Result.indexOf(arrayEnd);
					jsonString = Result.substring(start_index, end_index);
				}
			} catch (ClientProtocolException e) {
				// writing exception to log
				e.printStackTrace();

			} catch (IOException e) {
				// writing exception to log
				e.printStackTrace();

			} catch (Exception e) {
				// a reply without the expected markers
				e.printStackTrace();
			}
			return jsonString;

		}

		@Override
		protected void onPostExecute(final String response) {
			swipeContainer.setRefreshing(false);
			// A null result from a failed request, or "-1", leaves the current list in place.
			// Otherwise the Recordes array replaces notifications, and clearing isFinishedLoading
			// lets paging start again.
			if (response != null && !response.equals("-1")) {
				try {
					JSONObject jsonObj=new JSONObject(response);
					JSONArray next_array =jsonObj.getJSONArray(TAG_ARRAY) ;

					
					notifications=next_array;
					adapter.notifyDataSetChanged();
					list.invalidateViews();
					isFinishedLoading = false;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Fetches the page named in url and appends its rows to notifications, showing a progress
	 * dialog the user cannot dismiss by touching outside it.
	 */
	public class loadMoreNotification extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 pDialog = new ProgressDialog(getActivity());
			 pDialog.setMessage("Loading ...");
			 pDialog.setIndeterminate(false);
			 pDialog.setCanceledOnTouchOutside(false);
			 pDialog.show();
		}

		protected String doInBackground(String... args) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			jsonString = null; // nothing from an earlier request
			try {

				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpGet httpget = new HttpGet(url);

				httpget.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				HttpResponse response = httpClient.execute(httpget);

				// Get the response
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {

					// A Simple JSON Response Read
					InputStream in = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder builder = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					in.close();
					String Result = builder.toString();
					
					// "-1" just before the closing tag means there are no more pages
					int j=Result.indexOf("</string>");
					// Takes the two characters just before the closing tag, so a reply ending in
					// -1</string> yields "-1". If the tag is missing, j is -1, substring throws,
					// and null is returned.
					String testIsFinished=Result.substring(j-2, j);
					if (testIsFinished.equals("-1")){
							jsonString=testIsFinished;
						}
						
					else {	
					String arrayBegin = "{";
					String arrayEnd = "</string>";
					int start_index = Result.indexOf(arrayBegin);
					int end_index = Result.indexOf(arrayEnd);
					jsonString = Result.substring(start_index, end_index);
					}
				}
			} catch (ClientProtocolException e) {
				// writing exception to log
				e.printStackTrace();

			} catch (IOException e) {
				// writing exception to log
				e.printStackTrace();

			} catch (Exception e) {
				// a reply without the expected markers
				e.printStackTrace();
			}
			return jsonString;

		}

		@Override
		protected void onPostExecute(final String response) {
			// Cleared first so a later last-row render may request again, unless the else branch
			// below ends paging.
			isLoadingMore = false;
			// a failed page ends paging too, until the list is pulled down
			if (response != null && !response.equals("-1")) {
				try {
					JSONObject jsonObj=new JSONObject(response);
					JSONArray next_array =jsonObj.getJSONArray(TAG_ARRAY) ;
					 // Rows are appended after the existing ones, so earlier positions keep their
					 // indices, which the row tags on gallery images rely on.
					 for(int i = 0; i < next_array.length(); i++) {
						 notifications.put(next_array.getJSONObject(i));
					 }
					adapter.notifyDataSetChanged();
					list.invalidateViews();
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{isFinishedLoading = true;}
			// The dialog is dismissed whether or not the page was used.
			if(pDialog.isShowing() && pDialog !=null){
				pDialog.dismiss();	
			}
			

		}
	}

	/**
	 * Renders each notification with a layout chosen by its Type field: Image, ImageGallery, File,
	 * or a plain text layout for any other value. A fresh row view is inflated on every call.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private boolean hasFooter = false;

		public ListAdapter(Context context) {
			this.context = context;

		}

		public int getCount() {
			// Reads the current notifications field on each call, so the array swapped in by
			// refresh shows once notifyDataSetChanged runs.
			return notifications.length();
		}

		public Object getItem(int position) {
			JSONObject obj = null;
			try {
				obj = notifications.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View listViewItem = null;
			try {
				// Reaching the last row starts a page load when paging is not finished and none is
				// in flight. For example, with 20 rows, rendering position 19 meets position >= 19
				// and calls didLoadMore.
				if(!isFinishedLoading && !isLoadingMore){
					if(position >= notifications.length() - 1){
						didLoadMore();					
					}
				}
				final JSONObject obj = notifications.getJSONObject(position);
				if (obj.getString("Type").equals("Image")) {
					LayoutInflater layoutInflator = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listViewItem = layoutInflator.inflate(
							R.layout.list_notification_webview, parent, false);
					ImageView image = (ImageView) listViewItem
							.findViewById(R.id.image_load);
					ImageLoader.getInstance().displayImage(
							obj.getString("message"), image);
					TextView txtDate = (TextView) listViewItem
							.findViewById(R.id.txtDate);
					txtDate.setText(obj.getString("Date"));
					TextView txtCaption = (TextView) listViewItem
					.findViewById(R.id.txtImageCaption);
			             txtCaption.setText(obj.getString("Description"));
				}else if(obj.getString("Type").equals("ImageGallery")){
					LayoutInflater layoutInflator = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listViewItem = layoutInflator.inflate(
							R.layout.image_gallery, parent, false);
					
						
						// galleryImages holds a list as text. Brackets and quotes are stripped and
						// the rest is split on commas, so ["a.jpg","b.jpg"] becomes a.jpg and
						// b.jpg.
						arr_gallery=new ArrayList<String>(Arrays.asList(obj.getString("galleryImages").replace("[","").replace("]","").replace("\"", "").split("\\,")));
						
						img_gallery=(Gallery) listViewItem.findViewById(R.id.img_gallery);
					
					    // The row position is passed in so that each gallery image carries it as
					    // its tag.
					    G_A_A galleryAdapter=new G_A_A(listViewItem.getContext(),arr_gallery,position);
					    img_gallery.setAdapter(galleryAdapter);
					    
						img_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
								 // The tag set by G_A_A gives the list row, while position here is
								 // the image's index within that gallery. The URLs are parsed
								 // again from notifications because arr_gallery holds only the
								 // last gallery rendered.
								 int list_pos=(Integer)view.getTag();
								
								try {
									JSONObject gall_obj_temp = notifications.getJSONObject(list_pos);
									ArrayList<String> temp= new ArrayList<String>(Arrays.asList(gall_obj_temp.getString("galleryImages").replace("[","").replace("]","").replace("\"", "").split("\\,")));
									// Stripping backslashes turns escaped slashes into plain ones
									// before the URL is passed on.
									String url=temp.get(position).replace("\\", "");
									
									Intent intent=new Intent(getActivity(),W_I_X.class);
									intent.putExtra("url",url);
									intent.putExtra("type", "image");
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						});
						img_gallery.refreshDrawableState();
						TextView txtDate = (TextView) listViewItem
								.findViewById(R.id.txtDate);
						txtDate.setText(obj.getString("Date"));
						TextView txtCaption = (TextView) listViewItem
						.findViewById(R.id.txtCaption);
				         txtCaption.setText(obj.getString("Description"));
				} 
				else if(obj.getString("Type").equals("File")){
					LayoutInflater layoutInflator = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listViewItem = layoutInflator.inflate(
							R.layout.list_notification_file, parent, false);
					ImageView image = (ImageView) listViewItem
							.findViewById(R.id.imgFile);
					ImageLoader.getInstance().displayImage(obj.getString("Icon"), image);
					
					TextView txtDate = (TextView) listViewItem
							.findViewById(R.id.txtDate);
					txtDate.setText(obj.getString("Date"));
					TextView txtDescription = (TextView) listViewItem
					.findViewById(R.id.txtFileDescription);
			         txtDescription.setText(obj.getString("Description"));
				} 
				else {
					LayoutInflater layoutInflator = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listViewItem = layoutInflator.inflate(
							R.layout.list_notification_item, parent, false);
					
					
					TextView txtMessage = (TextView) listViewItem
							.findViewById(R.id.txtMessage);
					txtMessage.setText(obj.getString("message"));
                    
                    // Makes web addresses, email addresses, phone numbers and map addresses in the
                    // message tappable.
                    Linkify.addLinks(txtMessage, Linkify.ALL);					
                    
					TextView txtDate = (TextView) listViewItem
							.findViewById(R.id.txtDate);
					txtDate.setText(obj.getString("Date"));
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return listViewItem;
		}

		
	}

}
