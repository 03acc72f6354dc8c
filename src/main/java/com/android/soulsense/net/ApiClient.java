/*
 * Builds the app's Retrofit instances, which parse JSON with Gson and return RxJava observables.
 * Each instance is created lazily on first use and gets a fresh OkHttpClient from initHttpClient,
 * which stores it in the shared httpClient field just before the builder reads it. Whether
 * requests carry the bearer token and device query parameters is fixed when that client is built,
 * from the token expiry at that moment. resetRetrofit makes the next getRetrofit rebuild, and that
 * rebuild also drops the backup instance.
 */
package com.android.soulsense.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.DeviceInfo2;
import com.android.soulsense.util.ListUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit;
    private static Retrofit backupRetrofit;
    private static OkHttpClient httpClient;

    /**
     * Builds a new client on each call and stores it in httpClient, so callers must read
     * httpClient right after, as getRetrofit and getBackupRetrofit do. The expiry check runs only
     * here: an expires-in of 2,000,000,000 seconds becomes 2,000,000,000,000 ms and is compared
     * with the current time in ms. If the token has already expired, this client sends no header
     * or device parameters until it is rebuilt.
     */
    private static void initHttpClient(final Context context){
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        if(httpBuilder.interceptors() != null){
            httpBuilder.interceptors().clear();
        }

        // The interceptor captures this, so the token is read on every request and a refreshed
        // token is sent without a rebuild.
        final AppPreferences t = AppPreferences.getInstance(context.getApplicationContext());
        // 仅在令牌未过期时（秒级时间戳）添加鉴权与设备参数拦截器
        if (t.getWxExpiresIn() * 1000L >= System.currentTimeMillis()) {
            httpBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    // addQueryParameter appends, so a key already in the URL, such as uuid from a
                    // caller's query map, is sent twice; scheme and host are set back to their own
                    // values.
                    HttpUrl.Builder addUrlBuilder = request.url().newBuilder().scheme(request.url().scheme())
                            .host(request.url().host())
                            .addQueryParameter("mac", ListUtil.getMacAddress(context))
                            .addQueryParameter("pm", DeviceInfo.getPhoneModel())
                            .addQueryParameter("sys", DeviceInfo.getSystemName())
                            .addQueryParameter("app_ver", DeviceInfo.getAppVersion(context))
                            .addQueryParameter("channel", DeviceInfo.getChannel(context))
                            .addQueryParameter("platform", "android")
                            .addQueryParameter("imei", DeviceInfo2.getDeviceId(context))
                            .addQueryParameter("screen", DeviceInfo2.getDisplayInfo(context))
                            .addQueryParameter("uuid", DeviceInfo.getUuid())
                            .addQueryParameter("notify_open", String.valueOf(ListUtil.isNotificationEnabled(context)))
                            .addQueryParameter("sys_ver", DeviceInfo.getSystemVersion());

                    // header replaces any Authorization the call itself set, while method and body
                    // are carried over unchanged.
                    request = request.newBuilder().header("Authorization", "Bearer "+ t.getWxAccessToken())
                            .method(request.method(), request.body()).url(addUrlBuilder.build()).build();

                    return chain.proceed(request);
                }
            });
        }
        // 设置超时时间
        httpBuilder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS);
        httpClient = httpBuilder.build();
    }

    /**
     * The host setting (AppPreferences.getHost()) points the API at another server; empty keeps
     * the given host.
     */
    private static String getBaseUrl(Context context) {
        String host = AppPreferences.getInstance(context.getApplicationContext()).getHost();
        // A custom host that has a path must end in '/', or Retrofit.Builder.baseUrl throws.
        return TextUtils.isEmpty(host) ? "https://app-host.example/" : host;
    }

    public static Retrofit getRetrofit(final Context context){
        if(retrofit == null){
            // Clearing the backup here makes the next getBackupRetrofit build against the current
            // host and token state as well.
            backupRetrofit = null;
            initHttpClient(context);
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl(context))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static void resetRetrofit(){
        retrofit = null;
    }

    public static Retrofit getBackupRetrofit(final Context context){
        if(backupRetrofit == null){
            initHttpClient(context);
            backupRetrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl(context))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return backupRetrofit;
    }
}
