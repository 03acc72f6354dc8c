/*
 * Lists an article's comments in a pull-to-refresh list whose paging is driven by a tappable
 * footer instead of automatic load-more. The fragment arguments supply the article; setupList
 * wires the list and calls refresh, and setChildrenVisible fetches one page by offset.
 * setChildrenVisible then replaces or appends the adapter data, toggles the empty view and sets
 * the footer's more or no-more state. Deleting a comment lowers the article's comment count and
 * posts the article on RxBus, and this fragment's own ArticleInfo subscription then reloads the
 * list. The list is also exposed as the scroll target for a ScrollChecker.
 */
package com.android.soulsense.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.abs.StringSelectListener;
import com.android.soulsense.activity.VideoDetailActivity;
import com.android.soulsense.adapter.PgcCommentAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.ScrollChecker;
import com.android.soulsense.custom.recycler.CoolFooter;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.PgcCommentInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArtCommentFragment extends BaseFragment implements ScrollChecker.ScrollTargetProvider {
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerViewAdapter;
    private PgcCommentAdapter commentAdapter;
    private CoolFooter footer;
    /**
     * Handed to the adapter at construction; the delete listener reads comment ids from it by
     * position.
     */
    private List<PgcCommentInfo> commentList;

    private Subscription commentRequest;
    private Subscription articleSubscription;
    private Subscription deleteRequest;
    private ApiService api;
    /**
     * Must be present in the arguments, because each page request reads its article id without a
     * null check.
     */
    private ArticleInfo articleInfo;
    private LinearLayout emptyView;
    private int from;
    private String postId;
    private int position;
    /**
     * Offset sent as "start": 0 for a fresh load, or the current comment count when paging.
     */
    private int commentStart;

    @Override
    protected void initData() {
        commentList = new ArrayList<>();
        Bundle bundle = getArguments();
        // Without arguments, the fields keep their defaults.
        if (bundle != null) {
            postId = bundle.getString("post_id");
            position = bundle.getInt("position");
            from = bundle.getInt("from");
            articleInfo = (ArticleInfo) bundle.getSerializable("article_info");
        }
        api = ApiClient.getRetrofit(getActivity().getApplicationContext()).create(ApiService.class);
        setupList();
        isResumedState();
    }

    private void isResumedState() {
        // Every ArticleInfo event reloads the list, including the one this fragment posts after a
        // delete.
        articleSubscription = RxBus.getInstance().observe(ArticleInfo.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onArticleUpdated((ArticleInfo) o);
                    }

                    private void onArticleUpdated(ArticleInfo articleInfo) {
                        recyclerView.refresh();
                    }
                });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
        emptyView = (LinearLayout) view.findViewById(R.id.ll_empty);
        // empty view takes the screen height left after a 406:720 area and 128dp
        ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
        // For example, a width of 1080 gives 609, and with a height of 1920 and 128dp at 384 px,
        // the empty view gets 927 px.
        int padding = (int)(ViewUtils.getScreenWidth(getActivity()) * 406 / 720.0);
        layoutParams.height = ViewUtils.getScreenHeight(getActivity()) - ViewUtils.dp2px(getActivity(), 128) - padding;
        emptyView.setLayoutParams(layoutParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_art_comment;
    }

    /**
     * false loads a fresh first page that replaces the list; true appends the next page after a
     * footer tap.
     */
    private void setChildrenVisible(boolean isFooterLoading) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            // Moves the footer back from its loading state so that it can be tapped again.
            if (isFooterLoading) {
                footer.showMore();
            }
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>(1);
        hashMap.put("msg_id", articleInfo.getArticle_id());
        if (isFooterLoading) {
            List<PgcCommentInfo> dataList = commentAdapter.getData();
            if (ListUtil.isNotEmpty(dataList)) {
                // No header row is subtracted here; for example, 20 loaded comments request start
                // 20.
                commentStart = dataList.size();
            } else {
                commentStart = 0;
            }
        } else {
            commentStart = 0;
        }
        hashMap.put("start", String.valueOf(commentStart));
        commentRequest = api.postPgcComments("v2/api/pgc/comment/gets", hashMap).compose(getRxTransformer())
                .subscribe(new Subscriber<CommentResult<PgcCommentInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ToastUtils.showToast(getActivity(), "获取列表失败");
                        recyclerView.refreshComplete(5);
                        // Returns the footer to show-more after a failed page, so the user can
                        // retry.
                        if (isFooterLoading) {
                            footer.showMore();
                        }
                    }

                    @Override
                    public void onNext(CommentResult<PgcCommentInfo> pgcCommentCommentResult) {
                        handleComments(pgcCommentCommentResult);
                    }

                    private void handleComments(CommentResult<PgcCommentInfo> result) {
                        if (result != null) {
                            WeakReference<ArtCommentFragment> weakReference = new WeakReference<ArtCommentFragment>(ArtCommentFragment.this);
                            ArtCommentFragment fragment = weakReference.get();
                            if (fragment == null || fragment.isDetached()) {
                                return;
                            }
                            List<PgcCommentInfo> posts;
                            posts = result.getData();
                            if (!isFooterLoading) {
                                // A fresh load clears the old comments even when the new page
                                // turns out to be empty.
                                commentAdapter.clearData();
                            }
                            if (ListUtil.isNotEmpty(posts)) {
                                fragment.commentAdapter.addData(posts);
                                footer.showMore();
                                emptyView.setVisibility(View.GONE);
                            } else {
                                // The empty view shows only when a fresh load returns nothing; an
                                // empty extra page keeps the existing comments visible.
                                if (!isFooterLoading) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                                footer.showNoMore();
                            }
                            fragment.recyclerView.refreshComplete(5);
                            // isNext has the last word on the footer; for example, a first page of
                            // 5 comments with isNext false ends with the footer set to no-more and
                            // hidden.
                            if (result.isNext()) {
                                footer.showMore();
                            } else {
                                footer.showNoMore();
                                if (!isFooterLoading) {
                                    footer.hideFooter();
                                }
                            }
                        }
                    }
                });
    }

    private void setupList() {
        commentAdapter = new PgcCommentAdapter(getActivity(), commentList);
        recyclerViewAdapter = new LRecyclerViewAdapter(commentAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity()));

        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setChildrenVisible(false);
            }
        });
        // Automatic load-more is off; paging happens only through a tap on the footer.
        recyclerView.setLoadMoreEnabled(false);
        footer = new CoolFooter(getActivity());
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With more pages, the footer switches to its loading state before the request;
                // otherwise the list is marked as having no more.
                if (footer.hasMore()) {
                    footer.showLoading();
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerViewAdapter.addFooterView(footer);
        // Taps on comment rows do nothing.
        recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });
        commentAdapter.setUserListener(new StringSelectListener() {
            @Override
            public void onStringSelected(String username) {
                ((VideoDetailActivity) getActivity()).replyTo(username);
            }
        });
        commentAdapter.setCommentListener(new PageSelectListener() {
            @Override
            public void onPageSelected(final int position) {
                new DeleteDialog(getActivity(), new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        // Reads the comment id from commentList when the user confirms, using the
                        // position that the adapter reported.
                        deleteComment(commentList.get(position).getComm_id());
                    }
                });
            }
        });
        recyclerView.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != commentRequest && !commentRequest.isUnsubscribed()) {
            commentRequest.unsubscribe();
        }
        if (null != articleSubscription && !articleSubscription.isUnsubscribed()) {
            articleSubscription.unsubscribe();
        }
        if (null != deleteRequest && !deleteRequest.isUnsubscribed()) {
            deleteRequest.unsubscribe();
        }
    }

    @Override
    public View getScrollView() {
        return recyclerView;
    }

    /**
     * When offline, only shows a toast; otherwise sends the comment id and treats the delete as
     * done only when the response code is "0".
     */
    private void deleteComment(String commentId) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
        } else {
            HashMap<String, String> hashMap = new HashMap<>(1);
            hashMap.put("comm_id", commentId);
            deleteRequest = api.deleteWithQuery("v2/api/pgc/comment/delete", hashMap).compose(getRxTransformer())
                    .subscribe(new Subscriber<HttpResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.del_reviews_failed);
                        }

                        @Override
                        public void onNext(HttpResult httpResult) {
                            handleDeleteResult(httpResult);
                        }

                        private void handleDeleteResult(HttpResult result) {
                            if (result != null && "0".equals(result.code)) {
                                ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.del_reviews_success);
                                // Lowers the local comment count, then posts the article, which
                                // reloads this list through articleSubscription and passes the new
                                // count to other subscribers.
                                articleInfo.setComm_cnt(articleInfo.getComm_cnt() - 1);
                                RxBus.getInstance().post(articleInfo);
                            }
                        }
                    });
        }
    }
}
