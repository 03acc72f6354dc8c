/*
 * Shows the page named by the intent's "url" extra in a WebView that is built in code and placed
 * in a frame container, with a progress bar, a back button and fullscreen video support. initData
 * sets up JavaScript, two script bridges, caching and both clients only when the network is
 * available; otherwise it shows a toast and loads nothing. When the page asks for video
 * fullscreen, the WebView is swapped for a video container and the screen turns to landscape
 * through toggleFullscreen. Pages can also call that toggle through the "onClick" bridge. The
 * "adrapp" bridge returns a stored token only while currentPageUrl, updated on each page start,
 * has the start URL's origin. onDestroy tears down the WebView and then ends the process.
 */
package com.android.soulsense.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.FullscreenHelper;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

public class WebActivity extends BaseAnalyActivity implements View.OnClickListener {
    /**
     * Set by the latest onShowCustomView and called when fullscreen is left, so the WebView learns
     * that its video view was hidden; it is cleared in onDestroy.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private WebView webView;

    private ProgressBar progressBar;

    private TextView logoDescView;

    private ImageView logoImageView;

    private FrameLayout videoContainer;

    private FrameLayout contentContainer;

    /**
     * The start URL, which is also the origin that the token bridge checks against; the url
     * parameter of the WebViewClient callbacks hides this field inside them.
     */
    private String url;

    /**
     * The page now loading or shown; the token bridge answers only while it has the start URL's
     * origin.
     */
    private String currentPageUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        logoDescView = (TextView) findViewById(R.id.tv_logo_desc);
        logoImageView = (ImageView) findViewById(R.id.iv_logo);
        videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
        contentContainer = (FrameLayout) findViewById(R.id.fl_content);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // The WebView is added in code on the application context, and onDestroy removes it from
        // contentContainer before destroying it.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentContainer.addView(webView);

    }

    @Override
    protected void initData() {
        url = getIntent().getStringExtra("url");
        // Only for the agreement page: the logo is made INVISIBLE, so it keeps its space, the
        // agreement title text is shown, and the page background is darkened.
        if ("https://agreement.example/protocol".equals(url)) {
            logoImageView.setVisibility(View.INVISIBLE);
            logoDescView.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(getResources().getColor(R.color.color_282828));
            logoDescView.setText(R.string.agreement);
        }

        // With no network, only the toast appears: no settings, bridges or clients are installed
        // and no page is loaded.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            webView.loadUrl(url);

            WebSettings settings = webView.getSettings();
            ////允许使用javascript
            settings.setJavaScriptEnabled(true);
            ////添加js回调方法
            webView.addJavascriptInterface(new FullscreenBridge(), "onClick");
            // Page scripts see these objects as window.onClick and window.adrapp, and can call
            // only their @JavascriptInterface methods.
            webView.addJavascriptInterface(new TokenBridge(), "adrapp");
            ////缺省的文本编码
            settings.setDefaultTextEncodingName("utf-8");
            ////开启DOM storage API
            settings.setDomStorageEnabled(true);

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setUseWideViewPort(true);
            // Keeps the default user agent and appends " soulsense", so servers can tell requests
            // from this app.
            settings.setUserAgentString(settings.getUserAgentString() + " soulsense");
            ////1, 如果网络可用，则加载网络; 2，如果网络不可用，则加载本地
            if (DeviceUtils.isNetworkAvailable(webView.getContext())) {
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            ////针对 android 5.0 及以上版本支持
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above, an HTTPS page never loads HTTP sub-resources.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (Build.VERSION.SDK_INT < 19) {
                // Only below API 19 does the WebView draw on a software layer.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            if (Build.VERSION.SDK_INT >= 21) {//HTTPS 页面中不加载 HTTP 资源
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }

            ////监听进度
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Log.e("WebActivity", "newProgress " + newProgress);
                    // At 100 the load is done and the bar is hidden; any other value shows the bar
                    // and sets that value, so 40 sets progress to 40.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                    super.onProgressChanged(view, newProgress);
                }

                /**
                 * 播放网络视频时全屏会被调用的方法
                 */
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    Log.e("WebActivity", "onShowCustomView ");
                    // Enters landscape fullscreen, hides the WebView and shows the page's video
                    // view in videoContainer. The callback is kept so onHideCustomView can report
                    // the exit.
                    toggleFullscreen();
                    webView.setVisibility(View.GONE);
                    videoContainer.setVisibility(View.VISIBLE);
                    ////将视频布局加入
                    videoContainer.addView(view);
                    customViewCallback = callback;
                    super.onShowCustomView(view, callback);
                }

                /**
                 * 视频播放退出全屏会被调用的
                 */
                @Override
                public void onHideCustomView() {
                    Log.e("WebActivity", "onHideCustomView ");
                    // toggleFullscreen picks its direction from the current orientation, so here,
                    // from landscape, it clears fullscreen and goes back to portrait.
                    toggleFullscreen();
                    // Null if no custom view was shown, for example after onDestroy cleared it.
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                    }
                    webView.setVisibility(View.VISIBLE);
                    videoContainer.removeAllViews();
                    videoContainer.setVisibility(View.GONE);
                    super.onHideCustomView();
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.e("WebActivity", "url " + url);
                    // Only http and https navigations stay in the WebView. Any other scheme
                    // returns true, which cancels the load and does nothing else.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        return true;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String startedUrl, Bitmap favicon) {
                    // Records every started URL, including redirects and the about:blank that
                    // onDestroy loads; this value is what the token bridge checks.
                    currentPageUrl = startedUrl;
                    super.onPageStarted(view, startedUrl, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.e("WebActivity", "onPageFinished");
                    // isFullscreen only becomes true and is never reset, so the fullscreen script
                    // URL is loaded after each page finishes only until fullscreen is entered the
                    // first time.
                    if (!isFullscreen) {
                        Log.e("WebActivity", "mIsFirst " + isFullscreen);
                        view.loadUrl(FullscreenHelper.getFullscreenScript(url));
                    }
                }
            });
        }
    }

    /**
     * 切换全屏显示
     */
    private void toggleFullscreen() {
        //获得当前屏幕方向
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //切换横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //设置为全屏模式
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // This flag stays true after returning to portrait; its only effect is to stop
            // onPageFinished from loading the fullscreen script.
            isFullscreen = true;
            progressBar.setVisibility(View.GONE);
        } else {
            //取消全屏模式
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //切换竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //获得当前屏幕方向
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, keys get the default handling. In landscape every key, back included,
            // is consumed, so back does not close the activity during fullscreen video.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        Log.e("WebActivity", "onDestroy");
        if (webView != null) {
            // The blank page and empty document stop the page's scripts and media. The WebView is
            // then detached from contentContainer before destroy().
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            customViewCallback = null;
            contentContainer.removeView(webView);
            videoContainer.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
        // After the teardown, the whole process ends, not just this activity.
        System.exit(0);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled, and it finishes the activity.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * 是否已切换过全屏
     */
    private boolean isFullscreen;

    /**
     * js通信接口
     */
    private class FullscreenBridge {

        /**
         * Page scripts call this as window.onClick.fullscreen(). It checks no origin, so any
         * loaded page can toggle fullscreen.
         */
        @JavascriptInterface
        public void fullscreen() {
            // The page calls this on the JavaScript thread; the window is changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleFullscreen();
                }
            });
        }
    }

    class TokenBridge {

        @JavascriptInterface
        public String getToken() {
            // Runs on the JavaScript thread and reads currentPageUrl, which onPageStarted writes.
            // Once the page goes to a different origin, getToken() returns null to it.
            if (!X5WebActivity.isSameOriginAsStartUrl(url, currentPageUrl)) {
                return null;
            }
            // Reads the value from AppPreferences.getWxAccessToken on each call.
            return AppPreferences.getInstance(getApplicationContext()).getWxAccessToken();
        }
    }

}
