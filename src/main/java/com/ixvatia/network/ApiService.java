/*
 * Declares the backend's HTTP endpoints for Retrofit, which builds the implementation from these
 * annotations. Each method has the form Kotlin gives a suspend function when seen from Java: a
 * trailing Continuation and an Object return that is either the finished Response or the
 * coroutine-suspended marker, so these are meant to be called from Kotlin coroutines. Paths are
 * relative and resolve against the base URL that RetrofitClient sets. POST bodies are maps or
 * objects that the Gson converter installed there writes as JSON.
 */
package com.ixvatia.network;

import kotlin.coroutines.Continuation;

import java.util.Map;

import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {

    /**
     * Login sends a typed request object while register sends a free-form map, yet both replies
     * are parsed into the same LoginResponse type.
     */
    @POST("login.php")
    Object login(@Body LoginRequest request, Continuation<? super Response<LoginResponse>> continuation);

    @POST("register.php")
    Object register(@Body Map<String, Object> body, Continuation<? super Response<LoginResponse>> continuation);

    @POST("check_mobile.php")
    Object checkMobile(@Body Map<String, Object> body, Continuation<? super Response<CheckMobileResponse>> continuation);

    /**
     * This and updateProfile post to the same profile.php path with the same response type, so the
     * server can tell a read from an update only by what the params map contains.
     */
    @POST("profile.php")
    Object getProfile(@Body Map<String, Object> params, Continuation<? super Response<ProfileResponse>> continuation);

    @POST("profile.php")
    Object updateProfile(@Body Map<String, Object> params, Continuation<? super Response<ProfileResponse>> continuation);

    @POST("change_password.php")
    Object changePassword(@Body Map<String, String> params, Continuation<? super Response<BasicResponse>> continuation);

    /**
     * A Map<String, String> body can carry only string values, so numbers go out as JSON strings
     * here, unlike the Map<String, Object> endpoints, where Gson writes each value by its runtime
     * type.
     */
    @POST("get_games.php")
    Object getGames(@Body Map<String, String> params, Continuation<? super Response<GamesResponse>> continuation);

    /**
     * A GET with no body: the segment becomes a query parameter, so getGameNameBySegment(3)
     * requests game-name.php?s=3 on the base URL.
     */
    @GET("game-name.php")
    Object getGameNameBySegment(@retrofit2.http.Query("s") int segment, Continuation<? super Response<GamesResponse>> continuation);

    @POST("get_results.php")
    Object getResults(@Body Map<String, String> params, Continuation<? super Response<ResultsResponse>> continuation);

    @POST("wallet_balance.php")
    Object getWalletBalance(@Body Map<String, String> params, Continuation<? super Response<WalletResponse>> continuation);

    /**
     * Wallet history and withdrawal history share WalletHistoryResponse, so both replies must fit
     * one JSON shape.
     */
    @POST("wallet_history.php")
    Object getWalletHistory(@Body Map<String, Object> params, Continuation<? super Response<WalletHistoryResponse>> continuation);

    @POST("deposit_request.php")
    Object submitDeposit(@Body Map<String, Object> params, Continuation<? super Response<BasicResponse>> continuation);

    @POST("create_deposit.php")
    Object createDeposit(@Body Map<String, Object> params, Continuation<? super Response<BasicResponse>> continuation);

    @POST("finalize_upi_deposit.php")
    Object finalizeUpiDeposit(@Body Map<String, Object> params, Continuation<? super Response<BasicResponse>> continuation);

    @POST("withdraw_request.php")
    Object submitWithdraw(@Body Map<String, Object> params, Continuation<? super Response<BasicResponse>> continuation);

    @POST("withdraw_status.php")
    Object getWithdrawStatus(@Body Map<String, String> params, Continuation<? super Response<WithdrawStatusResponse>> continuation);

    @POST("withdrawal_history.php")
    Object getWithdrawalHistory(@Body Map<String, Object> params, Continuation<? super Response<WalletHistoryResponse>> continuation);

    /**
     * As with profile.php, bank_details.php serves both fetch and save, told apart only by the
     * request map.
     */
    @POST("bank_details.php")
    Object getBankDetails(@Body Map<String, Object> params, Continuation<? super Response<BankDetailsResponse>> continuation);

    @POST("bank_details.php")
    Object saveBankDetails(@Body Map<String, Object> params, Continuation<? super Response<BankDetailsResponse>> continuation);

    /**
     * Both values go out as URL-encoded query parameters; if versionName is null, Retrofit leaves
     * that parameter out.
     */
    @GET("app_version.php")
    Object checkAppVersion(
            @retrofit2.http.Query("version_code") int versionCode,
            @retrofit2.http.Query("version_name") String versionName,
            Continuation<? super Response<AppVersionResponse>> continuation
    );

    /**
     * The reply is typed Object, so Gson parses it into generic maps, lists, strings, doubles and
     * booleans rather than a model class, and callers must walk that structure themselves.
     */
    @POST("place_bid.php")
    Object placeBid(@Body Map<String, Object> params, Continuation<? super Response<Object>> continuation);

    @POST("game_rates.php")
    Object getGameRates(@Body Map<String, Object> params, Continuation<? super Response<GameRatesResponse>> continuation);

    @POST("get_used_digits.php")
    Object getUsedDigits(@Body Map<String, String> params, Continuation<? super Response<UsedDigitsResponse>> continuation);

    @POST("get_settings.php")
    Object getSettings(@Body Map<String, String> params, Continuation<? super Response<SettingsResponse>> continuation);

    @POST("get_contact.php")
    Object getContact(@Body Map<String, String> params, Continuation<? super Response<ContactResponse>> continuation);

    @POST("get_notifications.php")
    Object getNotifications(@Body Map<String, String> params, Continuation<? super Response<NotificationsResponse>> continuation);

    @POST("bid_history.php")
    Object getBidHistory(@Body Map<String, Object> params, Continuation<? super Response<BidHistoryResponse>> continuation);

    @POST("win_loss_history.php")
    Object getWinLossHistory(@Body Map<String, Object> params, Continuation<? super Response<WinLossResponse>> continuation);
}
