/*
 * Downloads bitmaps over HttpURLConnection, one AsyncTask per address, and appends each result to
 * bit_img on the main thread when its task finishes. The getters read that list while it fills, so
 * callers see only finished downloads, in completion order rather than request order.
 */
package com.tortato.eyemails;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetching images asynchronously
 */
public class F_I_A {

    private String url;
    private ArrayList<String> arr_img = new ArrayList<>();
    /**
     * A failed download adds a null entry, so the size counts finished tasks, not successful ones.
     */
    private ArrayList<Bitmap> bit_img = new ArrayList<>();
    public F_I_A(String url){
        this.url = url;
        bit_img= new ArrayList<>();
        loadImageASync loadImage =new loadImageASync();
        loadImage.execute(url);
    }

    public F_I_A(ArrayList<String> arr_img){
        this.arr_img=arr_img;
        bit_img= new ArrayList<>();
        for(int i=0;i<arr_img.size();i++) {

            // url ends up as the last address in the list; it is used only as the fallback in
            // doInBackground.
            this.url=arr_img.get(i);
            loadImageASync loadImage = new loadImageASync();
            loadImage.execute(this.url);
        }
    }

    public Bitmap getImage(){
        return bit_img.isEmpty() ? null : bit_img.get(0); // null until the first download ends
    }

    public Bitmap getImageById(int id){
        // Ids are positions in finish order, not indexes into arr_img; an id past the end gives
        // null.
        if (id<bit_img.size()){
            return bit_img.get(id);
        }else return null;
    }

    public ArrayList<Bitmap> getImages(){
        // Returns the live list, which keeps growing as tasks finish.
        return bit_img;
    }

    public class loadImageASync extends AsyncTask<String, String, Bitmap> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Each task loads the address it was started with
            String imageUrl = params.length > 0 ? params[0] : url;
            Bitmap bm = null;
            HttpURLConnection urlConnection = null;
            try {
                URL uri = new URL(imageUrl);
                urlConnection = (HttpURLConnection) uri.openConnection();
                int statusCode = urlConnection.getResponseCode();

                // Any status other than 200 gives a null bitmap.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    bm = BitmapFactory.decodeStream(inputStream);
                }
            } catch (Exception e) {
                // Any exception is logged and gives null; a stream that BitmapFactory cannot
                // decode also gives null, without an exception.
                Log.w("ImageDownloader", "Error downloading image from " + imageUrl);

            } finally {
                if (urlConnection != null) {
                    // The connection is closed whether the download worked or not.
                    urlConnection.disconnect();
                }

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap response) {


            // Runs on the main thread, so the list is changed only there.
            bit_img.add(response);

        }
    }
}
