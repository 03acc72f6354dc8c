package com.android.soulsense.net;

import android.content.Context;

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

/**
 * Both Retrofit instances are built from the single static httpClient, and each build step
 * replaces it.
 */
public class ApiClient {
    private static Retrofit retrofit;
    private static Retrofit backupRetrofit;
    private static OkHttpClient httpClient;

    private static void initHttpClient(final Context context){
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        if(httpBuilder.a() != null){
            httpBuilder.a().clear();
        }

        // The interceptor captures this, so getToken() is read on every request and a refreshed
        // token is sent without a rebuild.
        final AppPreferences t = AppPreferences.getInstance(context.getApplicationContext());
        // 仅在令牌未过期时（秒级时间戳）添加鉴权与设备参数拦截器
        if (t.getTokenExpireTime() * 1000L >= System.currentTimeMillis()) {
            httpBuilder.a(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl.Builder addUrlBuilder = request.url().newBuilder().a(request.url().b())
                            .d(request.url().f())
                            .a("mac", ListUtil.getMacAddress(context))
                            .a("pm", DeviceInfo.getPhoneModel())
                            .a("sys", DeviceInfo.getSystemName())
                            .a("app_ver", DeviceInfo.getAppVersion(context))
                            .a("channel", DeviceInfo.getChannel(context))
                            .a("platform", "android")
                            .a("imei", DeviceInfo2.getImei(context))
                            .a("screen", DeviceInfo2.getScreenSize(context))
                            .a("uuid", DeviceInfo.getUuid())
                            .a("notify_open", String.valueOf(ListUtil.isNotificationEnabled(context)))
                            .a("sys_ver", DeviceInfo.getSystemVersion());

                    // Method and body are passed through unchanged. Only the URL, which gains the
                    // device parameters, and the Authorization header differ.
                    request = request.newBuilder().a("Authorization", "Bearer "+ t.getToken())
                            .method(request.method(), request.body()).url(addUrlBuilder.build()).build();

                    return chain.proceed(request);
                }
            });
        }
        // 设置超时时间
        httpBuilder.a(10, TimeUnit.SECONDS).b(10, TimeUnit.SECONDS);
        // The expiry check runs only here. A client built with an expired token adds neither
        // header nor parameters until it is rebuilt.
        httpClient = httpBuilder.build();
    }

    /**
     * Clearing backupRetrofit first makes the next getBackupRetrofit call build against this new
     * httpClient.
     */
    public static Retrofit getRetrofit(final Context context){
        if(retrofit == null){
            backupRetrofit = null;
            initHttpClient(context);
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://app-host.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Only the main instance is dropped. The next getRetrofit call rereads the token expiry and
     * also discards the backup.
     */
    public static void resetRetrofit(){
        retrofit = null;
    }

    /**
     * This replaces the static httpClient, but an existing retrofit keeps the client it was built
     * with.
     */
    public static Retrofit getBackupRetrofit(final Context context){
        if(backupRetrofit == null){
            initHttpClient(context);
            backupRetrofit = new Retrofit.Builder()
                    .baseUrl("https://app-host.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return backupRetrofit;
    }
}
