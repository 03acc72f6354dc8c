/*
 * Shows the paged comment list for one post and lets the user delete a comment. initData reads the
 * post id, position, source and card from the arguments, builds the list in setupList and then
 * listens on RxBus for card events of type 3. Every load goes through setChildrenVisible: false
 * replaces the list from the first-page path, true appends the page at nextPageUrl, and the footer
 * shows whether more remains. A successful delete lowers the card's comment count and posts a type
 * 3 event, which this fragment also receives, so the list reloads itself after a delete.
 */
package com.android.soulsense.fragment;

import android.os.Bundle;
import android.view.View;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.adapter.CommentAdapter;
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
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentInfo;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentFragment extends BaseFragment implements ScrollChecker.ScrollTargetProvider {

    /**
     * Set by initViews; initData and every load use it, so initViews must have run first.
     */
    private LRecyclerView recyclerView;
    private CommentAdapter commentAdapter;
    private String postId;
    /**
     * Backing list handed to CommentAdapter; the delete dialog reads comment ids from it by row
     * index.
     */
    private List<CommentInfo> comments;
    private LRecyclerViewAdapter recyclerAdapter;
    private Subscription loadSubscription;
    private CoolFooter footer;
    /**
     * Relative URL of the next page from the last response; null means there is no further page,
     * which the footer click checks before loading.
     */
    private String nextPageUrl;
    private Subscription cardSubscription;
    /**
     * Card behind this comment list; its comment count is lowered after a delete, and it is
     * replaced by the card in each type 3 event.
     */
    private CardInfo cardInfo;
    /**
     * Both come from the arguments; position is sent back in the delete event, and from equal to 1
     * enables the one-time reply prompt on an empty list.
     */
    private int position, from;
    /**
     * Limits the empty-list reply prompt to one showing per fragment instance, even across
     * refreshes.
     */
    private boolean emptyHintShown;
    private Subscription deleteSubscription;
    /**
     * Created once in initData and shared by list loads and deletes.
     */
    private ApiService apiService;

    public CommentFragment() {
        // Required empty public constructor
    }

    @Override
    protected void initData() {
        // Must exist before setupList, which hands it to the adapter.
        comments = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            postId = bundle.getString("post_id");
            position = bundle.getInt("position");
            from = bundle.getInt("from");
            cardInfo = (CardInfo) bundle.getSerializable("card_info");
        }
        // Built before setupList because setupList ends with the first load, which needs
        // apiService.
        apiService = ApiClient.getRetrofit(getActivity().getApplicationContext()).create(ApiService.class);
        setupList();
        isResumedState();
    }

    private void isResumedState() {
        // Type 3 events carry an updated card; the handler keeps the new card and pulls to
        // refresh, which reloads from the first page. Events of other types are ignored.
        cardSubscription = RxBus.getInstance().observe(CardWithPosition.class).subscribe(new Action1<CardWithPosition>() {
            @Override
            public void call(CardWithPosition cardWithPosition) {
                onCardPosition(cardWithPosition);
            }

            public void onCardPosition(CardWithPosition cardWithPosition) {
                if (null != cardWithPosition && cardWithPosition.getType() == 3) {
                    cardInfo = cardWithPosition.getCardInfo();
                    recyclerView.refresh();
                }
            }
        });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comment;
    }

    /**
     * Loads one page of comments; isLoadMore false replaces the list from "api/comm/list", and
     * true appends the page named by nextPageUrl.
     */
    private void setChildrenVisible(final boolean isLoadMore) {
        // Without a network the header and, when paging, the footer go back to idle so the user
        // can retry.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            if (isLoadMore) {
                footer.showLoadMore();
            }
        } else {
            // The post id is sent with every request, next-page requests included.
            HashMap<String, String> map = new HashMap<>(1);
            map.put("post_id", postId);
            String url;
            if (isLoadMore) {
                url = nextPageUrl;
            } else {
                url = "api/comm/list";
            }
            // Cancels a request that is still running so only the newest load can change the list;
            // for example, a pull-to-refresh during a footer load drops the footer's result.
            if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
                loadSubscription.unsubscribe();
            }
            loadSubscription = apiService.getComments(url, map).compose(this.<CommentResult>getRxTransformer())
                    .subscribe(new Subscriber<CommentResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Same reset as the offline branch; the footer returns to its
                            // load-more state so the page can be tried again.
                            ToastUtils.showToast(getActivity(), "获取列表失败");
                            recyclerView.refreshComplete(5);
                            if (isLoadMore) {
                                footer.showLoadMore();
                            }
                        }

                        @Override
                        public void onNext(CommentResult commentResult) {
                            handleResult(commentResult);
                        }


                        public void handleResult(CommentResult commentResult) {
                            if (commentResult == null) {
                                return;
                            }
                            // Returns early once the fragment is detached, so no view is touched
                            // after it leaves the activity.
                            CommentFragment fragment = new WeakReference<CommentFragment>(CommentFragment.this).get();
                            if (fragment == null || fragment.isDetached()) {
                                return;
                            }
                            List<CommentInfo> commentList = commentResult.getData();
                            // 刷新状态
                            if (!isLoadMore) {
                                // A refresh clears the old rows before adding the first page, even
                                // when that page is empty.
                                commentAdapter.clearData();
                            }
                            // A non-empty page is appended, and on a refresh the host activity,
                            // cast to CardDetailActivity, is first told to subscribeEvents. An
                            // empty first page reached from source 1 opens the reply input once
                            // with a null target.
                            if (ListUtil.isNotEmpty(commentList)) {
                                if (!isLoadMore) {
                                    ((CardDetailActivity) CommentFragment.this.getActivity()).subscribeEvents();
                                }
                                fragment.commentAdapter.addData(commentList);
                            } else if (!isLoadMore && from == 1 && !emptyHintShown) {
                                ((CardDetailActivity) CommentFragment.this.getActivity()).openCommentWithReply(null);
                                emptyHintShown = true;
                            }
                            // Saved before the footer update; a null URL, as on the last page,
                            // sets the footer to no more and makes later footer taps call
                            // setNoMore instead of loading.
                            fragment.nextPageUrl = commentResult.getNext_page_url();
                            fragment.recyclerView.refreshComplete(5);
                            if (fragment.nextPageUrl == null) {
                                footer.showNoMore();
                            } else {
                                footer.showLoadMore();
                            }
                        }
                    });
        }
    }

    /**
     * Wires the list with a refresh header, a loading footer, a linear layout, a tappable
     * CoolFooter for paging and a delete dialog on comment clicks, then starts the first load.
     */
    private void setupList() {
        commentAdapter = new CommentAdapter(getActivity(), comments);
        recyclerAdapter = new LRecyclerViewAdapter(commentAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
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
        // Scroll-triggered loading is off; further pages load only when the footer is tapped.
        recyclerView.setLoadMoreEnabled(false);
        footer = new CoolFooter(getActivity());
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a next page the footer shows loading and that page is appended; with none
                // the list is marked as having no more.
                if (nextPageUrl != null) {
                    footer.showLoading();
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerAdapter.addFooterView(footer);
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });
        // Clicking a comment passes its index to a delete confirmation dialog.
        commentAdapter.setClickListener(new PageSelectListener() {
            @Override
            public void onPageSelected(final int index) {
                new DeleteDialog(CommentFragment.this.getActivity(), new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        // Skips the delete when the list is shorter than the index, e.g. index 4
                        // after a refresh left 3 comments.
                        if (ListUtil.isNotEmpty(comments) && comments.size() > index) {
                            deleteComment(comments.get(index).getComm_id());
                        }
                    }
                });
            }
        });
        setChildrenVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling all three subscriptions keeps load, bus and delete callbacks from touching
        // views that are gone.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
    }

    @Override
    public View getScrollView() {
        // Gives ScrollChecker the comment list as this page's scroll target.
        return recyclerView;
    }

    /**
     * Deletes one comment by id through "v2/api/delete/comment"; with no network it only shows a
     * toast.
     */
    private void deleteComment(String id) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
        } else {
            HashMap<String, String> map = new HashMap<>(1);
            map.put("comm_id", id);
            // Kept so onDestroyView can cancel a delete that is still in flight.
            deleteSubscription = apiService.deleteWithQuery("v2/api/delete/comment", map).compose(this.<HttpResult>getRxTransformer()).subscribe(new Subscriber<HttpResult>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.del_reviews_failed);
                }

                @Override
                public void onNext(HttpResult httpResult) {
                    onDeleteResult(httpResult);
                }

                public void onDeleteResult(HttpResult httpResult) {
                    if (httpResult != null) {
                        // Code "0" counts as success; other codes and a null result change nothing
                        // and show no message.
                        if ("0".equals(httpResult.code)) {
                            // 删除评论后传播事件修改卡片数据
                            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.del_reviews_success);
                            // The count is stored as a string, so it is parsed, lowered by one and
                            // turned back into a string, e.g. "12" becomes "11"; a count that is
                            // not a number throws NumberFormatException here.
                            cardInfo.setComm_cnt((Integer.valueOf(cardInfo.getComm_cnt()) - 1) + "");
                            // Type 3 matches this fragment's own bus subscription, so the post
                            // also refreshes this list; it carries the position received in the
                            // arguments.
                            RxBus.getInstance().post(new CardWithPosition(cardInfo, position, 3));
                        }
                    }
                }
            });
        }
    }
}
