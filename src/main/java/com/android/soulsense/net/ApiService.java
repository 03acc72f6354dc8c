/*
 * Declares the app's HTTP endpoints for Retrofit to implement through ApiClient's Retrofit. Most
 * methods take a full or relative address through @Url, so the caller chooses the endpoint. Only
 * the battle methods fix their own path, relative to the base URL, with the battle id placed into
 * it. Form posts send a field map, while GETs and DELETEs send a query map. Each call returns a
 * cold Observable: nothing is sent until subscription, and each subscription sends the request
 * again. Replies are parsed by Gson into HttpResult, CommentResult, a bare model or a list, while
 * ResponseBody methods skip parsing.
 */
package com.android.soulsense.net;

import rx.Observable;

import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.BlackStateInfo;
import com.android.soulsense.modle.BuyWhoInfo;
import com.android.soulsense.modle.CardDetailInfo;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CommentInfo;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.ConfigInfo;
import com.android.soulsense.modle.CoolInfo;
import com.android.soulsense.modle.FollowInfo;
import com.android.soulsense.modle.ImDataInfo;
import com.android.soulsense.modle.LoginInfo;
import com.android.soulsense.modle.MusicInfo;
import com.android.soulsense.modle.NotifInfo;
import com.android.soulsense.modle.PgcCommentInfo;
import com.android.soulsense.modle.PostInfo;
import com.android.soulsense.modle.PushStateInfo;
import com.android.soulsense.modle.QiniuInfo;
import com.android.soulsense.modle.RandYoInfo;
import com.android.soulsense.modle.SearchUserInfo;
import com.android.soulsense.modle.SetPushStateInfo;
import com.android.soulsense.modle.StatusInfo;
import com.android.soulsense.modle.StickerAtomInfo;
import com.android.soulsense.modle.TabInfo;
import com.android.soulsense.modle.TimeInfo;
import com.android.soulsense.modle.TopicDescInfo;
import com.android.soulsense.modle.TopicListInfo;
import com.android.soulsense.modle.UnReadInfo;
import com.android.soulsense.modle.UserCountInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.modle.UserSign;
import com.android.soulsense.modle.VerInfo;
import com.android.soulsense.modle.VotesInfo;
import com.android.soulsense.modle.WalletInfo;
import com.android.soulsense.modle.YoStateInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {
    //post empty
    @POST
    Observable<HttpResult> postEmpty(@Url String url);

    //post void
    @FormUrlEncoded
    @POST
    Observable<HttpResult> postVoid(@Url String url, @FieldMap Map<String, String> params);

    //post
    @FormUrlEncoded
    @POST
    Observable<HttpResult> postForm(@Url String url, @FieldMap Map<String, String> params);

    //post
    @FormUrlEncoded
    @POST
    Observable<HttpResult> postAction(@Url String url, @FieldMap Map<String, String> params);

    //post object
    @FormUrlEncoded
    @POST
    Observable<HttpResult> postObjectForm(@Url String url, @FieldMap Map<String, Object> params);

    //post
    @FormUrlEncoded
    @POST
    Observable<TopicDescInfo> postTopicDesc(@Url String url, @FieldMap Map<String, String> params);

    //post
    @POST
    Observable<TopicListInfo> postTopicList(@Url String url);

    //get
    @GET
    Observable<HttpResult> getEmpty(@Url String url);

    /**
     * Takes a HashMap rather than a Map, so callers must pass that class; as with every field map,
     * a null key or value makes Retrofit throw instead of sending.
     */
    @FormUrlEncoded
    @POST
    Observable<HttpResult<BlackStateInfo>> postBlackState(@Url String url, @FieldMap HashMap<String, String> params);

    /**
     * Query map entries are added after any query the URL already has. The raw HttpResult type
     * gives Gson no type argument, so any generic field comes back untyped.
     */
    @GET
    Observable<HttpResult> getWithQuery(@Url String url, @QueryMap Map<String, String> params);

    /**
     * Sends DELETE with its arguments in the query string, since no body is attached.
     */
    @DELETE
    Observable<HttpResult> deleteWithQuery(@Url String url, @QueryMap Map<String, String> params);

    /**
     * Same request shape as deleteWithQuery; the two differ only by name.
     */
    @DELETE
    Observable<HttpResult> deleteByQuery(@Url String url, @QueryMap Map<String, String> params);

    @GET
    Observable<HttpResult<ConfigInfo>> getConfig(@Url String url);

    /**
     * ResponseBody is returned as received and not passed through Gson, so the caller reads and
     * closes the body.
     */
    @FormUrlEncoded
    @POST
    Observable<ResponseBody> postRaw(@Url String url, @FieldMap Map<String, String> params);

    /**
     * The RequestBody supplies both content and media type, and no form encoding applies.
     */
    @POST
    Observable<ResponseBody> postBody(@Url String url, @Body RequestBody file);

    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String url);

    @GET
    Observable<CommentResult<MusicInfo>> getMusic(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<CommentResult<PgcCommentInfo>> postPgcComments(@Url String url, @FieldMap Map<String, String> params);

    @GET
    Observable<CommentResult<CommentInfo>> getComments(@Url String url, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<CommentResult<NotifInfo>> postNotifs(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<HttpResult<PostInfo>> postPost(@Url String url, @FieldMap Map<String, String> params);

    //query
    @GET
    Observable<CommentResult<CoolInfo>> getCools(@Url String url, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<HttpResult<QiniuInfo>> postQiniuToken(@Url String url, @FieldMap Map<String, String> params);

    @GET
    Observable<CommentResult<ArticleInfo>> getArticle(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<HttpResult<ArticleInfo>> postArticle(@Url String url, @FieldMap Map<String, String> params);

    //get
    @GET
    Observable<FollowInfo> getFollows(@Url String url, @QueryMap Map<String, String> params);

    //get
    @GET
    Observable<FollowInfo> getFollowers(@Url String url, @QueryMap Map<String, String> params);

    /**
     * Unlike most calls, the reply is parsed straight into UserInfo with no HttpResult wrapper, so
     * its JSON must match UserInfo at the top level.
     */
    @GET
    Observable<UserInfo> getUser(@Url String url);

    @GET
    Observable<HttpResult<UserSign>> getUserSign(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<HttpResult<UserInfo>> postUser(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<CommentResult<SearchUserInfo>> postSearchUsers(@Url String url, @FieldMap Map<String, String> params);

    /**
     * The JSON body must be a top-level array, and Gson maps each element to a TabInfo.
     */
    @GET
    Observable<List<TabInfo>> getTabs(@Url String url);

    /**
     * As with getTabs, the reply must be a JSON array, here of UserInfo.
     */
    @GET
    Observable<List<UserInfo>> getUsers(@Url String url);

    @GET
    Observable<HttpResult<VerInfo>> getVersion(@Url String url);

    @GET
    Observable<HttpResult<RandYoInfo>> getRandYo(@Url String url);

    @GET
    Observable<HttpResult<TimeInfo>> getTime(@Url String url);

    /**
     * postCardsPrimary, postCardsSecondary and postCardsTertiary have the same request and reply
     * types and differ only by name, so the URL decides the endpoint.
     */
    @FormUrlEncoded
    @POST
    Observable<CommentResult<CardInfo>> postCardsPrimary(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<CommentResult<CardInfo>> postCardsSecondary(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<CommentResult<CardInfo>> postCardsTertiary(@Url String url, @FieldMap Map<String, String> params);

    /**
     * Like postBlackState, this takes a HashMap, not a Map.
     */
    @FormUrlEncoded
    @POST
    Observable<HttpResult<ImDataInfo>> postImData(@Url String url, @FieldMap HashMap<String, String> params);

    /**
     * SetPushStateInfo is parsed from the whole reply, not from a HttpResult wrapper.
     */
    @FormUrlEncoded
    @POST
    Observable<SetPushStateInfo> postPushSetting(@Url String url, @FieldMap Map<String, String> params);

    /*****BattleState*******/
    @GET("api/battles/{battle_id}/status")
    Observable<HttpResult<StatusInfo>> getBattleStatus(@Path("battle_id") String battle_id, @QueryMap Map<String, String> params);

    /*****Battle_user_count*******/
    @GET("api/battles/{battle_id}/user_count")
    Observable<HttpResult<UserCountInfo>> getBattleUserCount(@Path("battle_id") String battle_id);

    /*****Battle_vote*******/
    @GET("api/battles/{battle_id}/vote")
    Observable<HttpResult<VotesInfo>> getBattleVotes(@Path("battle_id") String battle_id, @QueryMap Map<String, String> params);

    /*****Battle_vote_post*******/
    @FormUrlEncoded
    @POST("api/battles/{battle_id}/vote")
    Observable<HttpResult> postBattleVote(@Path("battle_id") String battle_id, @FieldMap Map<String, String> params);

    /*****Battle_update_status*******/
    @FormUrlEncoded
    @POST("api/battles/{battle_id}/status")
    Observable<HttpResult> postBattleStatus(@Path("battle_id") String battle_id, @FieldMap Map<String, Object> params);

    /*****Battle_mix*******/
    @POST("api/battles/{battle_id}/mix")
    Observable<HttpResult> postBattleMix(@Path("battle_id") String battle_id);

    /*****Battle_play_vod*******/
    @POST("api/battles/{battle_id}/vods/play")
    Observable<HttpResult> postBattleVodPlay(@Path("battle_id") String battle_id);

    /*****stickers*******/
    @FormUrlEncoded
    @POST
    Observable<CommentResult<StickerAtomInfo>> postStickers(@Url String url, @FieldMap Map<String, String> params);

    /*****post_yo_state*******/
    @FormUrlEncoded
    @POST
    Observable<HttpResult<YoStateInfo>> postYoState(@Url String url, @FieldMap Map<String, String> params);

    /*****post_push_state*******/
    @POST
    Observable<PushStateInfo> postPushState(@Url String url);

    /*****post_buy_who*******/
    @POST
    Observable<BuyWhoInfo> postBuyWho(@Url String url);

    /**
     * Returns a single BattleInfo inside HttpResult, while postBattles below returns a
     * CommentResult of BattleInfo.
     */
    @FormUrlEncoded
    @POST
    Observable<HttpResult<BattleInfo>> postBattle(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<CommentResult<BattleInfo>> postBattles(@Url String url, @FieldMap Map<String, String> params);

    /**
     * Login posts its form like other calls; ApiClient adds the bearer header and device query
     * parameters only if its client was built while the stored token was still valid.
     */
    @FormUrlEncoded
    @POST
    Observable<HttpResult<LoginInfo>> postLogin(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<HttpResult<UnReadInfo>> postUnreadCount(@Url String url, @FieldMap Map<String, String> params);

    @GET
    Observable<HttpResult<WalletInfo>> getWallet(@Url String url);

    @GET
    Observable<HttpResult<CardDetailInfo>> getCardDetail(@Url String url, @QueryMap Map<String, String> params);
}
