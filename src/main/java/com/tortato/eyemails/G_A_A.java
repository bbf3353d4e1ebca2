/*
 * Feeds one notification's gallery images into a Gallery widget, building a fixed-size ImageView
 * per URL and loading it through the shared ImageLoader. Each view is tagged with the list row the
 * gallery belongs to, and the click handler in Frg_list_notification reads that tag to find the
 * source record.
 */
package com.tortato.eyemails;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

public class G_A_A extends BaseAdapter{
	/**
	 * Image URLs for one gallery in display order; they may still contain escaped slashes.
	 */
	private ArrayList<String> arr_img;
	private Context context;
	    /**
	     * Row index in the notification list, copied into the tag of every image view.
	     */
	    private int list_position;
	ImageView gallery_item;
	
	private DisplayImageOptions defaultOptions;
    public ArrayList<String> getArr_img() {
		return arr_img;
	}
	
	public G_A_A(Context context,ArrayList<String> arr_img,int position){
		
		this.context=context;
		this.arr_img=arr_img;
	    this.list_position=position;
		setConfig();
		
	}
	/**
	 * Mirrors the list fragment's loader setup, but adds FIFO task order and takes the loading
	 * placeholder from drawables. It initialises the process-wide ImageLoader singleton from the
	 * context passed in.
	 */
	public void setConfig() {
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.ic_media_pause)
				.showImageOnFail(R.drawable.eye)
				.showImageOnLoading(R.drawable.ajax_loader)
				.imageScaleType(ImageScaleType.NONE).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).defaultDisplayImageOptions(defaultOptions)
				.threadPriority(Thread.MAX_PRIORITY)
				.taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR).tasksProcessingOrder(QueueProcessingType.FIFO).build();
		ImageLoader.getInstance().init(config);

	}

	public int getCount() {
		return arr_img.size();
	}

	@Override
	public Object getItem(int position) {
		return arr_img.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new ImageView is built on every call, each a 700 by 700 pixel cell with 10 pixels of
		// side padding and 5 pixels top and bottom.
		gallery_item = new ImageView(context);
		
		      gallery_item.setScaleType(ImageView.ScaleType.CENTER_CROP);
		      // the tag carries the list row this gallery belongs to
		      gallery_item.setTag(list_position);
		      Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(700,700);
             gallery_item.setLayoutParams(layoutParams);
             gallery_item.setBackgroundResource(R.drawable.gallery_cell);
             gallery_item.setPadding(10,5, 10, 5);
      
		
		      // Removing backslashes turns escaped slashes into a usable URL before loading.
		      String url=arr_img.get(position).replace("\\", "");
		      
		      ImageLoader.getInstance().displayImage(url, gallery_item);
		
		return gallery_item;
	}

	
}
