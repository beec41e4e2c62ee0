/*
 * Declares the HTTP endpoints the client calls, for Retrofit to turn into requests through the
 * instance ApiClient builds. Two families sit side by side: paths on NEW_ENDPOINT_PREFIX send JSON
 * bodies through Gson, and those v2 calls that carry a token put it in an accessToken header,
 * while paths on OLD_ENDPOINT_PREFIX mostly send form-encoded fields or query parameters with the
 * token as one of them. Observable and Single methods rely on the RxJava2 call adapter and send
 * nothing until subscribed; Call methods run when the caller calls execute or enqueue. A few
 * legacy endpoints have both a Call and an Observable variant.
 */
package com.lorrirex.client.rest;

import com.google.gson.JsonObject;
import com.lorrirex.client.dto.ChangePhoneResult;
import com.lorrirex.client.dto.Excursion;
import com.lorrirex.client.dto.Guide;
import com.lorrirex.client.dto.InvitedTourist;
import com.lorrirex.client.dto.Language;
import com.lorrirex.client.dto.LanguageExt;
import com.lorrirex.client.dto.Location;
import com.lorrirex.client.dto.LoginResult;
import com.lorrirex.client.dto.Order;
import com.lorrirex.client.dto.OrderID;
import com.lorrirex.client.dto.OrderStatus;
import com.lorrirex.client.dto.PaymentStatus;
import com.lorrirex.client.dto.RatingBean;
import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.ResultStatusBean;
import com.lorrirex.client.dto.SupportTicket;
import com.lorrirex.client.dto.Topic;
import com.lorrirex.client.dto.User;
import com.lorrirex.client.dto.WhoWithMe;
import com.lorrirex.client.dto.findguide.FreeExcursionRequest;
import com.lorrirex.client.dto.findguide.GuideLocation;
import com.lorrirex.client.dto.payment.PaymentRequest;
import com.lorrirex.client.dto.payment.PaymentResponse;
import com.lorrirex.client.dto.signin.LogoutRequest;
import com.lorrirex.client.dto.signin.PhoneRequest;
import com.lorrirex.client.dto.signin.SignInRequest;
import com.lorrirex.client.dto.signin.SignInResponse;
import com.lorrirex.client.dto.signin.SignUpRequest;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Annotation values must be compile-time constants, which is why only the literal prefixes from
 * ApiConstants appear here and BASE_URL, not a constant, is applied by the Retrofit builder
 * instead. NEW_ENDPOINT_PREFIX begins with a slash, so Retrofit resolves those paths from the host
 * root and drops any path in the base URL; the api/ prefix has no slash and is appended to the
 * base URL's path.
 */
public interface ApiService {

    /*
    Sign in / Sign up / get token / logout
     */
    @POST(ApiConstants.NEW_ENDPOINT_PREFIX + "oauth/authorize")
    Observable<ResponseBody> sendPhone(@Body PhoneRequest request);

    /**
     * ResponseBody leaves the reply unparsed; the RxJava2 adapter still signals an HttpException
     * for non-2xx codes.
     */
    @POST(ApiConstants.NEW_ENDPOINT_PREFIX + "oauth/signup")
    Observable<ResponseBody> signUp(@Body SignUpRequest request);

    /**
     * Of the oauth calls only signIn converts its reply, via Gson, into a typed SignInResponse.
     */
    @POST(ApiConstants.NEW_ENDPOINT_PREFIX + "oauth/token")
    Observable<SignInResponse> signIn(@Body SignInRequest request);

    /**
     * Logout sends its data in a LogoutRequest body rather than a header, and its reply is left
     * unparsed.
     */
    @POST(ApiConstants.NEW_ENDPOINT_PREFIX + "oauth/logout")
    Observable<ResponseBody> logout(@Body LogoutRequest request);

    /*
    Locations, Languages
     */
    @GET(ApiConstants.NEW_ENDPOINT_PREFIX + "locations")
    Observable<List<GuideLocation>> getGuideLocations();

    /**
     * Neither v2 list request carries a token or any parameter.
     */
    @GET(ApiConstants.NEW_ENDPOINT_PREFIX + "languages")
    Observable<List<LanguageExt>> getGuideLanguages();

    /*
    Payment
     */
    @POST(ApiConstants.NEW_ENDPOINT_PREFIX + "payments")
    Single<PaymentResponse> pay(@Header("accessToken") String token, @Body PaymentRequest request);

    /*
    Order free excursion
     */
    @Headers("Content-Type: application/json")
    @POST(ApiConstants.NEW_ENDPOINT_PREFIX + "freeExcursions")
    Observable<Integer> orderGuide(@Header("accessToken") String token, @Body FreeExcursionRequest request);

    /**
     * Observable<Response<Void>> emits the response for any status code instead of failing, so the
     * caller checks isSuccessful or code itself; the id is written into the path, e.g. 42 gives
     * freeExcursions/42.
     */
    @DELETE(ApiConstants.NEW_ENDPOINT_PREFIX + "freeExcursions/{id}")
    Observable<Response<Void>> cancelGuideOrder(@Header("accessToken") String token, @Path("id") int orderId);

    /*
    Reactive
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-native-language")
    @FormUrlEncoded
    Observable<Result> rXupdateNativeLanguage(@Field("accessToken") String accessToken,
                                                  @Field("languageID") int languageID);

    /**
     * Same endpoint as updateExcursionLanguages below, returned as an Observable; a List field is
     * sent as one repeated field per element, e.g. [2, 7] becomes
     * excursionLanguages=2&excursionLanguages=7.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-excursion-languages")
    @FormUrlEncoded
    Observable<Result> rXupdateExcursionLanguages(@Field("accessToken") String accessToken,
                                                      @Field("excursionLanguages") List<Integer> excursionLanguages);


    /**
     * Old single-language lookup by numeric id; the v2 lookups below are keyed by a locale code
     * instead.
     */
    @Deprecated
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "languages/get")
    Call<Language> getLanguage(@Query("languageID") int languageID);

    /**
     * This no-argument overload hits the old get-all path; Java picks it over the String overload
     * by argument count.
     */
    @Deprecated
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "languages/get-all")
    Call<List<Language>> getLanguages();

    /**
     * Call and Single variants of one v2 request, used by ApiClient.getLanguages and
     * getLanguagesRX with the default locale's language code as countryCode.
     */
    @GET(ApiConstants.NEW_ENDPOINT_PREFIX + "locales/{countryCode}/languages")
    @Headers("Content-Type: application/json")
    Call<List<LanguageExt>> getLanguages(@Path("countryCode") String countryCode);

    @GET(ApiConstants.NEW_ENDPOINT_PREFIX + "locales/{countryCode}/languages")
    @Headers("Content-Type: application/json")
    Single<List<LanguageExt>> getLanguagesRX(@Path("countryCode") String countryCode);

    /**
     * Doubles are written with String.valueOf, e.g. 55.75 stays 55.75, and a null String query
     * such as searchKey is left out of the URL entirely.
     */
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "excursions-list")
    Call<List<Excursion>> excursions(@Query("accessToken") String accessToken,
                                     @Query("searchKey") String searchKey,
                                     @Query("category") int category,
                                     @Query("topic") int topic,
                                     @Query("latitude") double latitude,
                                     @Query("longitude") double longitude,
                                     @Query("lang") String lang);

    /**
     * Form field values are URL-encoded by Retrofit unless marked encoded, e.g. a leading + in a
     * phone number goes out as %2B.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "login-user-pass")
    @FormUrlEncoded
    Call<Result> getPass(@Field("login") String login, @Field("lang") String lang);

    /**
     * No token is sent; the excursion id is the only query parameter.
     */
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion/guides-around")
    Call<List<Location>> guidesAround(@Query("excursionID") int excursionID);

    /**
     * Token and language travel in the query string here, not in a form body.
     */
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "my-excursions-list")
    Call<List<Order>> myExcursions(@Query("accessToken") String accessToken, @Query("lang") String lang);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "order")
    @FormUrlEncoded
    Call<Order> loadOrder(@Field("accessToken") String accessToken,
                          @Field("orderID") int orderID, @Field("lang") String lang);

    /**
     * A null lang is dropped from the query rather than sent empty.
     */
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion")
    Call<Excursion> loadExcursion(@Query("excursionID") int excursionID, @Query("lang") String lang);

    /**
     * publish goes out as the text true or false.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/prepare")
    @FormUrlEncoded
    Call<OrderID> prepare(@Field("accessToken") String accessToken,
                          @Field("excursionID") int excursionID,
                          @Field("publish") boolean publish);

    /**
     * Field names, not parameter names, reach the server: date is sent as startDate, lat and lon
     * as touristLatitude and touristLongitude.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/start-search")
    @FormUrlEncoded
    Call<Result> startSearch(@Field("accessToken") String accessToken,
                             @Field("orderID") int orderID,
                             @Field("startDate") long date,
                             @Field("endDate") long endDate,
                             @Field("category") int category,
                             @Field("categorySubtype") int categorySubtype,
                             @Field("suggestion") String suggestion,
                             @Field("touristLatitude") double lat,
                             @Field("touristLongitude") double lon);

    /**
     * The only excursion-flow call here without an accessToken field; the order id is its only
     * field.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/check-search-status")
    @FormUrlEncoded
    Call<OrderStatus> checkStatus(@Field("orderID") int orderID);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/refused-by-user")
    @FormUrlEncoded
    Call<Result> cancel(@Field("accessToken") String accessToken,
                        @Field("orderID") int orderID,
                        @Field("reason") String reason);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "guide-info")
    @FormUrlEncoded
    Call<Guide> loadGuide(@Field("accessToken") String accessToken, @Field("guideID") int guideID);

    /**
     * Old form-based pay, overloaded with the v2 pay(String, PaymentRequest) above; the argument
     * types pick the endpoint, so passing an int order id selects this one.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/pay")
    @FormUrlEncoded
    @Deprecated
    Call<Result> pay(@Field("accessToken") String accessToken,
                     @Field("orderID") int orderID);

    /**
     * The Gson-parsed Result arrives through the Call's Response; an HTTP error status shows up
     * there as an unsuccessful response, not as an exception.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-check-auth")
    @FormUrlEncoded
    Call<Result> checkAuth(@Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-get-profile")
    @FormUrlEncoded
    Call<User> getProfile(@Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-login/send-code")
    @FormUrlEncoded
    Call<Result> getPassForUpdatePhone(@Field("accessToken") String accessToken, @Field("phone") String phone);

    /**
     * The declared Content-Type replaces Retrofit's default form type so the body is labelled with
     * charset utf-8; updateName, updateEmail and sendQuestion do the same.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-login")
    @FormUrlEncoded
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    Call<ChangePhoneResult> updateLogin(@Field("accessToken") String accessToken, @Field("login") String login, @Field("password") String password);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-name")
    @FormUrlEncoded
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    Call<Result> updateName(@Field("accessToken") String accessToken, @Field("name") String name);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-email")
    @FormUrlEncoded
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    Call<Result> updateEmail(@Field("accessToken") String accessToken, @Field("email") String email);

    /**
     * Call twin of rXupdateNativeLanguage above, with the same path and fields.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-native-language")
    @FormUrlEncoded
    Call<Result> updateNativeLanguage(@Field("accessToken") String accessToken,
                                      @Field("languageID") int languageID);

    /**
     * Call twin of rXupdateExcursionLanguages, sending the list the same repeated-field way.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-excursion-languages")
    @FormUrlEncoded
    Call<Result> updateExcursionLanguages(@Field("accessToken") String accessToken,
                                          @Field("excursionLanguages") List<Integer> excursionLanguages);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-whatsapp")
    @FormUrlEncoded
    Call<Result> updateWhatsApp(@Field("accessToken") String accessToken,
                                @Field("whatsapp") String whatsapp);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-telegram")
    @FormUrlEncoded
    Call<Result> updateTelegram(@Field("accessToken") String accessToken,
                                @Field("telegram") String telegram);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-update-visibility")
    @FormUrlEncoded
    Call<Result> updateVisibility(@Field("accessToken") String accessToken,
                                  @Field("visibility") boolean visibility);

    /**
     * The caller builds the file part with its own form name and filename, since Retrofit forbids
     * a name on a MultipartBody.Part parameter.
     */
    @Multipart
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-upload-avatar")
    Call<Result> uploadAvatarUser(@Part MultipartBody.Part file,
                                  @Part("accessToken") String accessToken);

    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "excursions-list-sale")
    Call<List<Excursion>> salesExcursions(@Query("accessToken") String accessToken,
                                          @Query("latitude") double latitude,
                                          @Query("longitude") double longitude,
                                          @Query("lang") String lang);

    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "favorites-excursions-list")
    Call<List<Excursion>> favoriteExcursions(@Query("accessToken") String accessToken,
                                             @Query("latitude") double latitude,
                                             @Query("longitude") double longitude,
                                             @Query("lang") String lang);

    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "topic/get")
    Call<Topic> getTopic(@Query("topicID") int topicID);

    /**
     * Both topic calls send no token, only a topic id or nothing.
     */
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "topic/get-all")
    Call<List<Topic>> topics();

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "who-with-me/accepted-invites")
    @FormUrlEncoded
    Call<List<InvitedTourist>> acceptedInvites(@Field("accessToken") String accessToken, @Field(
            "orderID") int orderID);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "who-with-me/all-invites")
    @FormUrlEncoded
    Call<List<WhoWithMe>> whoWithMeInvites(@Field("accessToken") String accessToken);

    /**
     * Declared as ArrayList, so Gson builds an ArrayList directly for the caller.
     */
    @GET(ApiConstants.OLD_ENDPOINT_PREFIX + "rating/excursion-rating")
    Call<ArrayList<RatingBean>> getRatings(@Query("excursionID")int excursionID);

    /**
     * Ratings are doubles on the wire, e.g. 4.0 is sent as 4.0, not 4.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "rating/set-excursion-rating")
    @FormUrlEncoded
    Call<Result> setRating(@Field("accessToken") String accessToken,
                           @Field("excursionID") int excursionID,
                           @Field("excursionRating") double rating,
                           @Field("comment") String comment);

    /**
     * Form fields go out in parameter order, excursionID first and then accessToken.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "set-like")
    @FormUrlEncoded
    Call<Result> setLike(@Field("excursionID") int excursionID,
                         @Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "remove-like")
    @FormUrlEncoded
    Call<Result> removeLike(@Field("excursionID") int excursionID,
                            @Field("accessToken") String accessToken);

    /**
     * Same request shape as getAllInterestUsers below; only the path differs.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "get-excursion-likes/get-first-three")
    @FormUrlEncoded
    Call<List<User>> getThreeInterestUsers(@Field("excursionID") int excursionID,
                                           @Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "get-excursion-likes/get-all")
    @FormUrlEncoded
    Call<List<User>> getAllInterestUsers(@Field("excursionID") int excursionID,
                                         @Field("accessToken") String accessToken);

    /**
     * Takes both the order id and the chosen offer id, and returns a ResultStatusBean rather than
     * a Result.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/accept-offer-time")
    @FormUrlEncoded
    Call<ResultStatusBean> acceptOffer(@Field("accessToken") String accessToken,
                                       @Field("orderID") int orderID,
                                       @Field("offerID") int offerID);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/rating-by-user")
    @FormUrlEncoded
    Call<Result> ratingByUser(@Field("accessToken") String accessToken,
                              @Field("orderID") int orderID,
                              @Field("excursionRating") double excursionRating,
                              @Field("guideRating") double guideRating,
                              @Field("comment") String comment);

    /**
     * Looks up another user by id, with the caller's own token sent alongside.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-info")
    @FormUrlEncoded
    Call<User> getUserInfo(@Field("accessToken") String accessToken, @Field("userID") int userID);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-bank-card-valid")
    @FormUrlEncoded
    Call<Result> bankCardValid(@Field("accessToken") String accessToken);

    /**
     * The card token parameter is named token in Java but sent as cardToken; price is a double,
     * e.g. 1.0 goes out as 1.0.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-add-bank-card")
    @FormUrlEncoded
    Call<PaymentStatus> updateBankCard(@Field("accessToken") String accessToken,
                                       @Field("cardToken") String token,
                                       @Field("price") double price);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "user-remove-bank-card")
    @FormUrlEncoded
    Call<Result> removeBankCard(@Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/order-additional-onboarding_second_page")
    @FormUrlEncoded
    Call<Result> orderAdditionalTime(@Field("orderID") int orderID,
                                     @Field("minutes") int minutes,
                                     @Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "excursion-flow/end-additional-onboarding_second_page")
    @FormUrlEncoded
    Call<Result> endAdditionalTime(@Field("orderID") int orderID,
                                   @Field("accessToken") String accessToken);

    /**
     * acceptInvite is keyed by order id, while declineInvite below takes an invite id.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "invites-flow/apply-invite")
    @FormUrlEncoded
    Call<ResultStatusBean> acceptInvite(@Field("orderID") int orderID,
                                        @Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "invites-flow/decline-invite")
    @FormUrlEncoded
    Call<Result> declineInvite(@Field("inviteID") int inviteID,
                               @Field("accessToken") String accessToken);

    /**
     * updateInvites and sendInvites share a signature; each user id becomes its own usersID field,
     * and an empty list sends none.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "invites-flow/update-invites")
    @FormUrlEncoded
    Call<Result> updateInvites(@Field("accessToken") String accessToken,
                               @Field("orderID") int orderID,
                               @Field("usersID") List<Integer> usersID);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "invites-flow/send-invite")
    @FormUrlEncoded
    Call<Result> sendInvites(@Field("accessToken") String accessToken,
                             @Field("orderID") int orderID,
                             @Field("usersID") List<Integer> usersID);

    /**
     * Not form-encoded: Gson serializes the JsonObject unchanged as the JSON request body.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "invites-flow/sync-friends")
    Call<List<User>> syncFriends(@Body JsonObject body);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "invites-flow/publish")
    @FormUrlEncoded
    Call<Result> publishOrder(@Field("orderID") int orderID,
                              @Field("accessToken") String accessToken);

    /**
     * encoded = true sends locationName and suggestion exactly as given, so the caller must
     * URL-encode them first or characters such as & and spaces split the form; selectedTopicsID
     * repeats once per topic id.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "custom-order/start-search")
    @FormUrlEncoded
    Call<Result> startCustomSearch(
            @Field("accessToken") String accessToken,
            @Field("startDate") long dateFrom,
            @Field("endDate") long dateTo,
            @Field("selectedTopicsID") List<Integer> selectedTopics,
            @Field(value = "locationName", encoded = true) String locationName,
            @Field(value = "suggestion", encoded = true) String suggestion,
            @Field("price") double price);

    /**
     * title and body are sent pre-encoded, as in startCustomSearch, under the utf-8 form content
     * type.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "support-user/add-support-question")
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @FormUrlEncoded
    Call<Result> sendQuestion(@Field("accessToken") String accessToken,
                              @Field(value = "title", encoded = true) String title,
                              @Field(value = "body", encoded = true) String body);

    /**
     * The list of tickets comes back as a List and a single ticket as a SupportTicket, both parsed
     * by Gson.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "support-user/get-all-support-questions")
    @FormUrlEncoded
    Call<List<SupportTicket>> loadSupportQuestions(@Field("accessToken") String accessToken);

    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "support-user/get-support-question")
    @FormUrlEncoded
    Call<SupportTicket> loadSupportQuestion(@Field("accessToken") String accessToken,
                                            @Field("questionID") int questionID);

    /**
     * The password goes out as the pass form field, next to fcmID and deviceId.
     */
    @POST(ApiConstants.OLD_ENDPOINT_PREFIX + "login-user")
    @FormUrlEncoded
    Call<LoginResult> loginUser(@Field("login") String login,
                                @Field("pass") String pass,
                                @Field("fcmID") String fcmID,
                                @Field("deviceId") String deviceId);
}
