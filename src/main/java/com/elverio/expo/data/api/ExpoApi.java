/*
 * Declares the server endpoints as Retrofit methods that return RxJava 2 Observables, each
 * emitting one Gson-parsed reply. Paths are relative to the base URL set in ApiRetrofit. In
 * @FormUrlEncoded POSTs each @Field becomes a form pair, @Query values go into the GET query
 * string, and UploadHeadImg sends one multipart part. No method takes a token, because the
 * ApiRetrofit interceptor adds ck_m and ua to every call. Every reply type extends APIResultBase,
 * so each carries Code and Msg.
 */
package com.elverio.expo.data.api;

import com.elverio.expo.data.bean.APIResultBase;
import com.elverio.expo.data.bean.ApiResultBoolModel;
import com.elverio.expo.data.bean.ApiResultIntModel;
import com.elverio.expo.data.bean.ApiResultStringModel;
import com.elverio.expo.data.bean.ArticleClassifyList;
import com.elverio.expo.data.bean.ArticleList;
import com.elverio.expo.data.bean.InternalLetterList;
import com.elverio.expo.data.bean.PushInfoModel;
import com.elverio.expo.data.bean.UserApiModel;
import com.elverio.expo.data.bean.UserModel;
import com.elverio.expo.data.bean.VersionNumberModel;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ExpoApi {

    /**
     * Field names are the exact keys the server reads, so PaltForm must keep that spelling.
     */
    @POST("api/Account/Login")
    @FormUrlEncoded
    Observable<UserApiModel> login(@Field("Email") String email, @Field("Pwd") String pwd, @Field("DeviceToken") String deviceToken, @Field("DeviceCode") String deviceCode, @Field("PaltForm") int paltForm);

    @POST("api/Account/ResetPwd")
    @FormUrlEncoded
    Observable<APIResultBase> ResetPwd(@Field("Code") String code, @Field("Email") String email, @Field("NewPwd") String newPwd, @Field("ConfirmPwd") String confirmPwd);

    /**
     * Sends the same five form keys as login and gets the same UserApiModel reply.
     */
    @POST("api/Account/Register")
    @FormUrlEncoded
    Observable<UserApiModel> Register(@Field("Email") String email, @Field("Pwd") String pwd, @Field("DeviceToken") String deviceToken, @Field("DeviceCode") String deviceCode, @Field("PaltForm") int paltForm);


    /**
     * Takes no arguments; which session ends rests on the ck_m header the interceptor adds.
     */
    @GET("api/Member/Logout")
    Observable<APIResultBase> logout();

    @POST("api/Member/Collect")
    @FormUrlEncoded
    Observable<ApiResultBoolModel> Collect(@Field("id") int id);

    @POST("api/Member/ReadLetter")
    @FormUrlEncoded
    Observable<APIResultBase> ReadLetter(@Field("Id") int id);

    @GET("api/Member/GetUserInfo")
    Observable<UserModel> GetUserInfo();

    /**
     * pageIndex, width and height go out as query parameters, and the reply is the same paged
     * ArticleList that getArticleList returns.
     */
    @GET("api/Member/GetCollectList")
    Observable<ArticleList> GetCollectList(@Query("pageIndex") int pageIndex, @Query("width") int width,@Query("height") int height);

    /**
     * Reply is one page of letters; each letter's Id is what ReadLetter takes.
     */
    @GET("api/Member/GetMyLetters")
    Observable<InternalLetterList> GetMyLetters(@Query("pageIndex") int pageIndex);

    @GET("api/Member/GetPushInfo")
    Observable<PushInfoModel> GetPushInfo(@Query("mobileCode")String mobileCode);

    @GET("api/Member/GetUnReadLetterCount")
    Observable<ApiResultIntModel> GetUnReadLetterCount();

    @POST("api/Member/UserInfoEdit")
    @FormUrlEncoded
    Observable<APIResultBase> UserInfoEdit(@Field("RealName") String realName);


    @POST("api/Account/RetrievePassword")
    @FormUrlEncoded
    Observable<APIResultBase> RetrievePassword(@Field("Email") String email);

    @POST("api/Account/CheckCode")
    @FormUrlEncoded
    Observable<APIResultBase> CheckCode(@Field("Code") String code,@Field("Email") String email);

    @GET("api/Article/GetActivityClassifyList")
    Observable<ArticleClassifyList> GetActivityClassifyList();

    @GET("api/Article/GetHomeClassifyList")
    Observable<ArticleClassifyList> GetHomeClassifyList();

    /**
     * classifyId is a long, so an int Id from ArticleClassifyList.ListBean widens into it without
     * loss.
     */
    @GET("api/Article/GetArticle")
    Observable<ArticleList> getArticleList(@Query("classifyId") long classifyId,@Query("pageIndex") int pageIndex,@Query("width") int width,@Query("height") int height);

    @GET("api/Utility/GetVersionInfo")
    Observable<VersionNumberModel> GetVersionInfo();

    /**
     * Takes a long id, while Collect takes an int id for the same article.
     */
    @GET("api/Article/HasCollect")
    Observable<ApiResultBoolModel> HasCollect(@Query("id") long id);

    /**
     * The caller builds the MultipartBody.Part, including its form name and file name, and
     * Retrofit sends it as given.
     */
    @Multipart
    @POST("api/Member/UploadHeadImg")
    Observable<ApiResultStringModel> UploadHeadImg(@Part MultipartBody.Part part);

    @POST("api/Member/ModifyPwd")
    @FormUrlEncoded
    Observable<APIResultBase> ModifyPwd(@Field("OldPwd") String OldPwd,@Field("NewPwd") String NewPwd,@Field("ConfirmPwd") String ConfirmPwd);

    /**
     * Msg is sent as one form field, and the reply is parsed as a VersionNumberModel.
     */
    @POST("api/Utility/PostException")
    @FormUrlEncoded
    Observable<VersionNumberModel> PostException(@Field("Msg") String Msg);

}
