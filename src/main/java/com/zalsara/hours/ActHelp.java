package com.zalsara.hours;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Display HTML screen of help.
 * The activity uses a WebView and loads an asset HTML file.
* The screens are loaded from the assets folder, using an URL : file:///android_asset/<directory>/<file>.html
 * The HTML file name is stored in the intent extra string "topic".
 */
public class ActHelp extends Activity {
    static private final int MENU_LICENSE = 1;
    static private final int MENU_VERSION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.setTheme(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        Intent i = getIntent();
        Resources res = getResources();
        String helpDir = res.getString(R.string.helpDir);
        // The topic is the HTML file name without its extension.
        String topic = i.getStringExtra("topic");
        setTitle(Main.title + res.getString(R.string.help));
        // Without a topic extra, the help index page is shown.
        if (topic == null) {
            topic = "index";
        }
        // Help pages are read from the app's assets. helpDir is a string resource, so each
        // language can have its own folder.
        String url = "file:///android_asset/" + helpDir + "/" + topic + ".html";
        // A new WebView is built on every start, so the page reloads when the activity returns to
        // the foreground.
        WebView wv = new WebView(this);
        wv.setWebViewClient(new ViewClient());
        wv.loadUrl(url);
        setContentView(wv); 
    }


    // WebViewClient derivation to activate hyperlinks to external browser  
    private class ViewClient extends WebViewClient {  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            // Web links open in the external browser, and returning true stops the WebView from
            // loading them.
            if (url.startsWith("http:") || url.startsWith("https:")) {  
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
                startActivity(intent);  
                return true;
            }
            else {  
                // Other links, such as asset pages, load in this same WebView.
                view.loadUrl(url);  
                return true;  
            }  
        }  
    }  


    /**
     * Create menu for : Licenses, Version
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Intent i;
        i = new Intent(Intent.ACTION_VIEW);
        // Class names are given as strings, so renaming ActLicense or ActIntro breaks these menu
        // items.
        i.setClassName(getBaseContext(), "com.zalsara.hours.ActLicense");
        menu.add(0, MENU_LICENSE, 0, R.string.licenseAgreement)
                .setIntent(i)
                .setIcon(android.R.drawable.ic_menu_help);
        i = new Intent(Intent.ACTION_VIEW);
        i.setClassName(getBaseContext(), "com.zalsara.hours.ActIntro");
        menu.add(0, MENU_VERSION, 0, R.string.info)
                .setIntent(i)
                .setIcon(android.R.drawable.ic_menu_help);
        return true;
    }
}
