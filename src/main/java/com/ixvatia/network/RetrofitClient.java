/*
 * Builds the app's single HTTP stack once, when the class is first loaded: a logging interceptor,
 * an OkHttp client that uses it, a Retrofit instance on that client, and the ApiService made from
 * that Retrofit. Each step uses the one before it, so their order in the static block must be
 * kept.
 */
package com.ixvatia.network;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public final class RetrofitClient {
    private static final String BASE_URL = "https://backend.example/app/api/";
    /**
     * INSTANCE is created before the static block runs, which is harmless because the private
     * constructor touches no fields.
     */
    public static final RetrofitClient INSTANCE = new RetrofitClient();
    private static final HttpLoggingInterceptor loggingInterceptor;
    private static final OkHttpClient okHttpClient;
    private static final Retrofit retrofit;
    public static final ApiService apiService;

    static {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Request bodies carry passwords, so only the request line is logged.
        interceptor.level(HttpLoggingInterceptor.Level.BASIC);
        loggingInterceptor = interceptor;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor);
        // Connect, read and write each time out after 30 seconds.
        TimeUnit unit = TimeUnit.SECONDS;
        okHttpClient = builder
                .connectTimeout(30L, unit)
                .readTimeout(30L, unit)
                .writeTimeout(30L, unit)
                .build();
        retrofit = new Retrofit.Builder()
                // The api.base.url system property points the app at another server, such as
                // the backend replacement in stubs/backend on this machine.
                .baseUrl(System.getProperty("api.base.url", BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    private RetrofitClient() {
    }

    public static ApiService getApiService() {
        return apiService;
    }
}
