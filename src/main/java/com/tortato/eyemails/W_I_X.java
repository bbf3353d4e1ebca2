/*
 * Shows a single URL in a WebView and can save it through the system DownloadManager. onCreate
 * reads a url, a type and three pass-through extras. Type "image" shows a loading dialog, and type
 * "file" also queues a download at once. When a page finishes, the dialog is dismissed, and a file
 * page opens L_V_N_A once with the pass-through extras. The menu's save item queues the same url
 * for download.
 */
package com.tortato.eyemails;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class W_I_X extends ActionBarActivity {
    private WebView myWeb;
    private ProgressDialog progressBar;
    private String url;
    private String type;
    private String notifications;
    private String label;
    private String schoolInf;
    /**
     * Guards the one-time handover, since onPageFinished can fire more than once, for example
     * after a redirect or a link followed inside the view.
     */
    private boolean isHandedOver = false;

    private DownloadManager mgr=null;
    /**
     * Id returned by the last enqueue; each file_download call overwrites it.
     */
    private long myDownloadReference;

    private BroadcastReceiver receiverDownloadComplete;
    private BroadcastReceiver receiverNotificationClicked;

    private static final String TAG = "Main";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_image);

        //get data from intent
        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            url =  extras.getString("url");
            type=  extras.getString("type");
            // These three extras are not read here; they are only forwarded to L_V_N_A.
            notifications =  extras.getString("notifications");
            label =  extras.getString("label");
            schoolInf =  extras.getString("schoolInf");
        }

        //set view data
        myWeb = (WebView) findViewById(R.id.imgweb);
        WebSettings settings = myWeb.getSettings();
        settings.setJavaScriptEnabled(true);
        myWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        myWeb.getSettings().setBuiltInZoomControls(true);
        myWeb.getSettings().setDisplayZoomControls(true);
        myWeb.getSettings().setLoadWithOverviewMode(true);
        myWeb.getSettings().setUseWideViewPort(true);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // type is dereferenced with no null check, so the launching intent must supply it; any
        // other value shows no dialog.
        if(type.equals("image"))
        {
            progressBar = ProgressDialog.show(this, "Image", "Loading...");
            // Touching outside dismisses only the image dialog; the file dialog keeps the default
            // behaviour.
            progressBar.setCanceledOnTouchOutside(true);
        }
        else if(type.equals("file"))
        {
            progressBar = ProgressDialog.show(this, "Download","Downloading File...");
            // The download is queued immediately, while the web view below still loads the same
            // url.
            file_download(url);
        }

        myWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Processing webview url click...");
                // Every link clicked in the page loads in this same WebView rather than in another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished loading URL: " + url);
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                // File pages hand over to L_V_N_A once, with the three extras received.
                if (type.equals("file") && !isHandedOver)
                {
                    isHandedOver = true;
                    Intent intent = new Intent(W_I_X.this, L_V_N_A.class);
                    intent.putExtra("notifications", notifications);
                    intent.putExtra("label", label);
                    intent.putExtra("schoolInf", schoolInf);
                    startActivity(intent);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(TAG, "Error: " + description);
                Toast.makeText(view.getContext(), "Oh no! " + description,
                        Toast.LENGTH_SHORT).show();
                // The single dialog created above is reused, so repeated errors replace its title
                // and message.
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.show();
            }
        });
        myWeb.loadUrl(url);
    }

        @Override
        public boolean onCreateOptionsMenu (Menu menu)
        {

            // Adds the save item handled in onOptionsItemSelected.
            getMenuInflater().inflate(R.menu.menusave, menu);
            return true;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.itmSave:
                // Save queues the current url again, whatever the type.
                file_download(url);
                break;
        }
        return false;
    }

    public void file_download(String fileUrl)
    {

        // Creates EyeSchool under the external storage root before queuing; the result of mkdirs
        // is not checked.
        File direct = new File(Environment.getExternalStorageDirectory() + "/EyeSchool");

        if(!direct.exists())
        {
            direct.mkdirs();
        }
        mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(fileUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle("Download").setDescription("Downloading File").setDestinationInExternalPublicDir("/EyeSchool", url.substring(url.lastIndexOf("/"))).setVisibleInDownloadsUi(true).setShowRunningNotification(true).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // enqueue returns at once, and the system download service carries on the transfer.
        myDownloadReference = mgr.enqueue(request);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
