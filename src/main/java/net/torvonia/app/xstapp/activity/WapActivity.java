package net.torvonia.app.xstapp.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ImageUtils;
import net.torvonia.app.xstapp.utils.MediaUtils;
import net.torvonia.app.xstapp.utils.UriUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class WapActivity extends CenterTitleActivity {
    XSTApp app=null;
    View processContainer;
    AnimationDrawable loadingAnimation;
    ImageView loadingImage;
    private WebView webView=null;
    /**
     * Set in onCreate from the Intent data or from the "url" extra, then passed to both loadUrl
     * and checkContentType.
     */
    String url="";
    ProgressBar progressBar=null;


    /**
     * One toolbar entry defined by the page: title is both the visible label and the key used to
     * find the entry when it is selected, and action is JavaScript run through a javascript: URL.
     */
    class MenuEntry{
        public String title;
        public String action;
    }
    /**
     * Filled and cleared by JSBridge calls, which WebView runs on a background thread, and read on
     * the main thread by onCreateOptionsMenu and onOptionsItemSelected.
     */
    List<MenuEntry>  menuItems=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wap);
        setupToolbar();
        setToolbarTitle("正在加载中...");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);

        app = (XSTApp) getApplication();
        loadingImage= (ImageView) findViewById(R.id.load_process);
        processContainer=findViewById(R.id.processContainer);
        // Intent data takes precedence; the "url" extra is only read when the activity was not
        // opened through a link.
        Uri data =getIntent().getData();
        if(data==null){
            url=getIntent().getStringExtra("url");
            Timber.d(url);
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(this,"网址异常",Toast.LENGTH_LONG).show();
            }
        }else{
            url=data.toString();
            url= url.replaceFirst("net.torvonia.app.xstapp://", "");
            if(!url.startsWith("http://")&&!url.startsWith("https://")){
                url="http://"+url;
            }
            Timber.d(url);
            Timber.d(data.toString());
        }

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the JSBridge calls and for the javascript: URLs that the menu
        // and the token injection load.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);// 支持缩放
        webView.requestFocusFromTouch();
        // Must run before the drawable is set, because loadingAnimation stays null until
        // initAnimation builds it.
        initAnimation();
        loadingImage.setImageDrawable(loadingAnimation);
        webView.setWebChromeClient(new WapChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the overlay and restarts the animation for every navigation, including
                // links loaded in place.
                loadingAnimation.start();
                processContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The token is pushed only when the URL contains gettoken and its authority equals
                // ApiUrls.host exactly, so a different host or port does not match; the token is
                // passed in single quotes to the page's onTokenSetup function.
                if(url.contains("gettoken") && ApiUrls.host.equals(Uri.parse(url).getAuthority())){
                    Timber.d("gettoken");
                    view.loadUrl("javascript:onTokenSetup('"+app.getToken()+"');");
                }

                if (loadingAnimation==null)
                    return;
                processContainer.setVisibility(View.GONE);
                loadingAnimation.stop();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to whatever app handles ACTION_VIEW for them; every other URL is
                // loaded in this view, and true is returned so the WebView does not load it a
                // second time.
                if(url.startsWith("tel:")){
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });
        // Exposed to page scripts under the name JSBridge; only the methods marked
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(new JSBridge(), "JSBridge");

        webView.loadUrl(url);
        // Runs alongside the page load; if the probe finds content that is not a page, it launches
        // a viewer and finishes this activity.
        checkContentType(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through the WebView history first and closes the activity only when there is
        // no history left; other keys return false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
          if (webView.canGoBack())
              webView.goBack();
            else {
              finish();
          }
            return true;
        }
        return false;
    }

    /**
     * View click handler with the same history-first behaviour as the back key.
     */
    public void goBack(View view) {
        if (webView.canGoBack())
            webView.goBack();
        else {
           finish();
        }
    }
    /**
     * Methods called by page JavaScript; the menu methods change menuItems and then call
     * invalidateOptionsMenu so that onCreateOptionsMenu rebuilds the toolbar.
     */
    class JSBridge{
        @JavascriptInterface
        public void showToast(String message){
            Toast.makeText(WapActivity.this,message,Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public String getUserId(){
            return XSTApp.instance.currentAccount;
        }
        @JavascriptInterface
        public String getUserName(){
            return XSTApp.instance.getName();
        }
        @JavascriptInterface
        public void addMenu(String title,String action){

            MenuEntry menuEntry=new MenuEntry();
            menuEntry.title=title;
            menuEntry.action=action;
            menuItems.add(menuEntry);

            invalidateOptionsMenu();
        }
        @JavascriptInterface
        public void setMenu(String json){
            Timber.d("setMenu:%s",json);
            try {
                JSONArray arr=new JSONArray(json);
                menuItems.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item=arr.getJSONObject(i);
                    MenuEntry menuEntry=new MenuEntry();
                    menuEntry.title=item.getString("title");
                    menuEntry.action=item.getString("action");
                    menuItems.add(menuEntry);
                }
                invalidateOptionsMenu();

            }catch(Exception e){
                e.printStackTrace();
            }


        }

        @JavascriptInterface
        public void clearMenu(){
            menuItems.clear();
            invalidateOptionsMenu();
        }
    }
    /**
     * Page entries are added in list order with the default id and group; the close item is added
     * last, in group 1 with the action_close id, and is always shown in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        for(final MenuEntry item:menuItems) {
            menu.add(item.title);
        }
        MenuItem mi=menu.add(1,R.id.action_close,0,"关闭");
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (webView.canGoBack())
                webView.goBack();
            else{
                finish();
            }
            return true;
        }

        if(item.getItemId()==R.id.action_close){
            finish();
            return true;
        }
        // Items without a special id are matched back to menuItems by title, and the action of
        // each match is run as a javascript: URL.
        String title=item.getTitle().toString();

        for(MenuEntry menuEntry:menuItems){
            if(menuEntry.title.equals(title))
            {
                webView.loadUrl("javascript:"+menuEntry.action);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Single-Uri callback used by request codes 0 and 1; filePathCallbacks below holds the Uri[]
     * callback from onShowFileChooser for codes 2 and 3. Each is set to null once it has been
     * answered.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    private Intent fileChooserIntent;

    class WapChromeClient  extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);

        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title replaces the "loading" title set in onCreate.
            setToolbarTitle(title);
        }

        // For Android >= 5.0
        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> valuecallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true commits to answering valuecallback later: through onActivityResult
            // after a choice, or with null when the dialog is cancelled.
            AlertDialog.Builder builder = CommonUtils.createAlertBuilder(WapActivity.this);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                    // the WebView waits for an answer before it offers a file chooser again
                    valuecallback.onReceiveValue(null);
                }
            });
            builder.setTitle("标题");
            // Index 0 of R.array.options opens an image content picker with request code 2; any
            // other index starts the camera with request code 3. In both cases a callback still
            // pending from an earlier chooser is answered with null before valuecallback takes its
            // place.
            builder.setItems(R.array.options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Choose
                    if(i == 0) {
                        if (filePathCallbacks != null) {
                            filePathCallbacks.onReceiveValue(null);
                            filePathCallbacks = null;
                        }
                        filePathCallbacks= valuecallback;
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent,
                                "File Browser"), 2);
                    } else {
                        if (filePathCallbacks != null) {
                            filePathCallbacks.onReceiveValue(null);
                            filePathCallbacks = null;
                        }
                        filePathCallbacks= valuecallback;
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 3);


                    }
                }
            });

            builder.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // At 100 the bar hides; any lower value shows the bar and sets its progress.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);//加载完网页进度条消失
            } else {
                progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                progressBar.setProgress(newProgress);//设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }

    }
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // A cancelled or failed result answers both pending callbacks with null, so the WebView
        // can open a chooser again.
        if (resultCode != RESULT_OK) {
            if (filePathCallbacks != null) {
                filePathCallbacks.onReceiveValue(null);
                filePathCallbacks = null;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            return;
        }

        switch (requestCode) {
            case 0:
                try {

                    if (filePathCallback == null)
                        return;
                    // The picked item is resolved to a file path and passed on as a file Uri only
                    // if that file exists; otherwise the callback stays pending.
                    Uri uri = MediaUtils.getResultUri(this, fileChooserIntent, intent);
                    String path = UriUtils.getFilePath(this, uri);
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        uri = Uri.fromFile(new File(path));
                        filePathCallback.onReceiveValue(uri);
                        filePathCallback = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 1:
                try {
                    Uri uri = XSTApp.instance.getNotifier().getUri(ImageUtils.captureFile);

                    String path = UriUtils.getFilePath(this, uri);

                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        uri = Uri.fromFile(new File(path));

                        filePathCallback.onReceiveValue(uri);
                        filePathCallback = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                if (filePathCallbacks == null)
                    return;
                // parseResult turns the picker's result Intent into the Uri[] that the WebView
                // expects.
                filePathCallbacks.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallbacks = null;
                break;

            case 3:
                // The camera was started without an output location, so the photo comes back as a
                // bitmap under the "data" extra; ImageUtils.saveBitmap writes it to a file, and
                // that path is returned in a one-element Uri array.
                Bundle extras = intent.getExtras();
                try {
                    String path = ImageUtils.saveBitmap(this, (Bitmap) extras.get("data"));

                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        Uri uris[] = new Uri[1];
                        uris[0] = Uri.fromFile(new File(path));
                        filePathCallbacks.onReceiveValue(uris);
                        filePathCallbacks = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }


    /**
     * Opens its own connection on a new thread because Android does not allow network access on
     * the main thread. It uses 5000 ms connect and read timeouts, and a missing Content-Type or an
     * IOException leaves the WebView as it is.
     */
    private void checkContentType(final String contentUrl){
        new Thread(){
            @Override
            public void run() {
                HttpURLConnection httpUrl = null;
                try {
                    httpUrl = (HttpURLConnection) new URL(contentUrl).openConnection();
                    httpUrl.setConnectTimeout(5000);
                    httpUrl.setReadTimeout(5000);
                    httpUrl.connect();

                    if (httpUrl.getContentType() == null) return;
                    String contentType = (httpUrl.getContentType()).toLowerCase();
                    // A lower-cased Content-Type containing none of the listed words, such as
                    // application/pdf, is handed to another app through ACTION_VIEW and this
                    // activity finishes; text/html or image/png stay in the WebView.
                    if(!(contentType.contains("text") || contentType.contains("image") || contentType.contains("xhtml") || contentType.contains("html "))){
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(contentUrl));
                        startActivity(intent);
                        finish();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(httpUrl != null)
                        httpUrl.disconnect();
                }
            }
        }.start();
    }
    /**
     * Builds a looping animation of five frames at 150 ms each, 750 ms per cycle, only once; the
     * null guard keeps a second call from replacing the drawable already set on loadingImage.
     */
    private void initAnimation(){
        if(loadingAnimation!=null)return;
        loadingAnimation = new AnimationDrawable();
        loadingAnimation.addFrame(getResources().getDrawable(R.drawable.loading_0000), 150);
        loadingAnimation.addFrame(getResources().getDrawable(R.drawable.loading_0001), 150);
        loadingAnimation.addFrame(getResources().getDrawable(R.drawable.loading_0003), 150);
        loadingAnimation.addFrame(getResources().getDrawable(R.drawable.loading_0003), 150);
        loadingAnimation.addFrame(getResources().getDrawable(R.drawable.loading_0004), 150);
        //设置是否只动一次，false为循环播放
        loadingAnimation.setOneShot(false);
    }
}
