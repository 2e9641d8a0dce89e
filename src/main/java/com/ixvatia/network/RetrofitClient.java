package com.ixvatia.network;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

/**
 * A single shared client. All fields are built once in the static block, and every caller gets the
 * same ApiService.
 */
public final class RetrofitClient {
    /**
     * Must end with '/', or Retrofit cannot resolve the relative endpoint paths in ApiService
     * against it.
     */
    private static final String BASE_URL = "https://backend.example/app/api/";
    public static final RetrofitClient INSTANCE = new RetrofitClient();
    private static final HttpLoggingInterceptor loggingInterceptor;
    private static final OkHttpClient okHttpClient;
    private static final Retrofit retrofit;
    private static final ApiService apiService;

    static {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(null, 1, null);
        // Request bodies carry passwords, so only the request line is logged.
        interceptor.c(HttpLoggingInterceptor.Level.BASIC);
        loggingInterceptor = interceptor;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .a(loggingInterceptor);
        // All three builder calls below take 30 seconds.
        TimeUnit unit = TimeUnit.SECONDS;
        okHttpClient = builder
                .c(30L, unit)
                .H(30L, unit)
                .L(30L, unit)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .f(okHttpClient)
                .a(w5.a_2.f())
                .build();
        Object service = retrofit.create(ApiService.class);
        Intrinsics.e(service, "retrofit.create(ApiService::class.java)");
        apiService = (ApiService) service;
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private RetrofitClient() {
    }

    public final ApiService getApiService() {
        return apiService;
    }
}
