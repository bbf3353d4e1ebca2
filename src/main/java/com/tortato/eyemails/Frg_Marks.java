/*
 * Displays, inside a WebView, the page the marks service returns for a form POST of the school id,
 * user id, user name and password. The four values travel through the fragment's arguments Bundle:
 * newInstance stores them, onCreate reads them into fields, and onCreateView sends them when the
 * view is built.
 */
package com.tortato.eyemails;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the school's marks page of the logged in student, posted with his user name and password.
 */
public class Frg_Marks extends Fragment {
    private static final String URL = "http://school-portal.example/MyWebService.asmx/GetStudentMarks";
    private String username, password, school_id, user_id;

    public Frg_Marks() {

    }

    /**
     * Use this instead of the empty constructor, since only values placed in the arguments Bundle
     * are read back in onCreate, and the framework keeps that Bundle when it recreates the
     * fragment.
     */
    public static Frg_Marks newInstance(String username, String password, String school_id, String user_id) {
        Frg_Marks fragment = new Frg_Marks();
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("password", password);
        args.putString("school_id", school_id);
        args.putString("user_id", user_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the four fields stay null.
        if (getArguments() != null) {
            username = getArguments().getString("username");
            password = getArguments().getString("password");
            school_id = getArguments().getString("school_id");
            user_id = getArguments().getString("user_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View RootView = inflater.inflate(R.layout.frg_marks, container, false);
        WebView webMarks = (WebView) RootView.findViewById(R.id.webMarks);
        // Setting a WebViewClient keeps links followed from the page inside this WebView instead
        // of handing them to another app.
        webMarks.setWebViewClient(new WebViewClient());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("SchoolID", school_id));
        nameValuePairs.add(new BasicNameValuePair("UserID", user_id));
        nameValuePairs.add(new BasicNameValuePair("UserName", username));
        nameValuePairs.add(new BasicNameValuePair("Password", password));
        // The body is form-encoded text such as "SchoolID=3&UserID=12&UserName=..."; encoding
        // turns every character outside the safe set into ASCII escapes, so the default-charset
        // getBytes does not alter it.
        webMarks.postUrl(URL, URLEncodedUtils.format(nameValuePairs, "utf-8").getBytes());
        return RootView;
    }
}
