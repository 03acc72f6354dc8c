/*
 * Runs a user search screen. Pressing the keyboard's search action or tapping a saved history tag
 * sets `keyword` and calls `recyclerView.refresh()`, whose refresh listener runs
 * `loadUsers(false)`. `loadUsers` first cancels any request still in flight, then posts the
 * keyword with a start offset. Its `handleResult` clears or appends to `searchAdapter`, switches
 * between the result list, the tag layout and the empty layout, and records `hasMore` for the
 * load-more listener. Scroll events add up into `scrollOffset`, and the top button appears once
 * that total reaches one screen height; tapping the button jumps back and resets the total.
 */
package com.android.soulsense.activity;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.SearchAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.custom.flowlayout.FlowLayout;
import com.android.soulsense.custom.flowlayout.SearchFlowLayout;
import com.android.soulsense.custom.flowlayout.TagAdapter;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.SearchUserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 搜索用户页
 */

public class SearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener , TextView.OnEditorActionListener {

    private TextView tryAgainView;  //重试
    private LinearLayout searchLayout;//搜索框布局
    private EditText searchInput;  //搜索框
    private TextView topButton;//置顶按钮
    private TextView noneUserView; //没有用户

    private SearchFlowLayout tagFlowLayout;  //流式布局
    private List<String> historyTags; //历史TAG
    private RelativeLayout emptyLayout;  //空布局
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter wrapperAdapter;
    private SearchAdapter searchAdapter;
    /**
     * List passed to SearchAdapter at construction; the item click listener indexes into it by
     * position to find the tapped user's id.
     */
    private List<SearchUserInfo> users;
    private NoBugLinearLayoutManager layoutManager;

    private ApiService apiService;
    private int scrollOffset;    //滚动距离
    private int scrollThreshold;   //滚动屏幕的高
    /**
     * Request currently in flight; loadUsers unsubscribes it before starting another, so a slower
     * earlier response is not delivered over newer results.
     */
    private Subscription requestSubscription;
    /**
     * Value sent as "start". It is an item offset rather than a page number: the number of users
     * already in the adapter on load-more, and 0 on refresh.
     */
    private int page;
    private String selectedTag; //选中的TAG
    private String keyword;  //搜索词
    /**
     * Copied from result.isNext() after each successful response; the load-more listener only
     * requests another batch while this is true.
     */
    private boolean hasMore;

    /**
     * Source of the saved search tags read in initData.
     */
    private AppPreferences historyManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initViews() {
        searchInput = (EditText) findViewById(R.id.et_search);
        topButton = (TextView) findViewById(R.id.tv_top);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        tryAgainView = (TextView) findViewById(R.id.tv_try);
        noneUserView = (TextView) findViewById(R.id.tv_none_useer);
        tagFlowLayout = (SearchFlowLayout) findViewById(R.id.fl_tab);
        recyclerView = (LRecyclerView) findViewById(R.id.rv_user);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);

        findViewById(R.id.tv_cancle).setOnClickListener(this);
        topButton = (TextView) findViewById(R.id.tv_top);
        topButton.setOnClickListener(this);

        // The editor listener starts searches on the IME search key, and the touch listener
        // re-shows the cursor that a completed request hides; the text watcher callbacks are
        // empty.
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        searchInput.setOnTouchListener(this);
        focusInput(this, searchInput);
    }

    @Override
    protected void initData() {
        // Created before initRecyclerView so the adapter receives a non-null list.
        users = new ArrayList<>();
        historyManager = AppPreferences.getInstance(getApplicationContext());
        // Using the screen height as threshold means the top button appears only after roughly one
        // full screen of scrolling; for example, with a 1920-pixel screen it shows once the summed
        // dy reaches 1920.
        scrollThreshold = ViewUtils.getScreenHeight(this);
        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);

        historyTags = new ArrayList<>();
        // The empty new list is kept unless storage returns a non-empty list, in which case that
        // returned list itself backs the tag adapter.
        List<String> tags = historyManager.getSearchUserList();
        if (ListUtil.isNotEmpty(tags)) {
            historyTags = tags;
        }

        tagFlowLayout.setAdapter(new TagAdapter<String>(historyTags) {
            @Override
            public View getView(FlowLayout parent, int position, String tag) {
                TextView textView = (TextView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_user_tab, tagFlowLayout, false);
                textView.setText(tag);
                return textView;
            }

            @Override
            public boolean isSelected(int position, String tag) {
                // No history tag is ever drawn as selected; tags act only as one-tap search
                // shortcuts.
                return false;
            }
        });

        tagFlowLayout.setOnTagClickListener(new SearchFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Makes the tapped tag the keyword, mirrors it into the input with the cursor at
                // the end, and fills the no-result message. It then triggers refresh, which loads
                // from offset 0 through the refresh listener.
                selectedTag = historyTags.get(position);
                keyword = selectedTag;
                searchInput.setText(keyword);
                searchInput.setSelection(keyword.length());
                noneUserView.setText(String.format(getResources().getString(R.string.none_user), keyword));
                recyclerView.refresh();
                return true;
            }
        });
        tagFlowLayout.setOnSelectListener(new SearchFlowLayout.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectPosSet) {
            }
        });

        initRecyclerView();
    }

    private void initRecyclerView() {
        searchAdapter = new SearchAdapter(this, users);
        // The wrapper adds the refresh header and load-more footer around searchAdapter; click
        // listeners are set on the wrapper.
        wrapperAdapter = new LRecyclerViewAdapter(searchAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(this));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(this));

        recyclerView.setAdapter(wrapperAdapter);
        layoutManager = new NoBugLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        searchAdapter.setSelectedIndex(3);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always starts over: offset 0, and handleResult clears existing results
                // before adding.
                loadUsers(false);
            }
        });

        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When the last response reported no next batch, no request is sent and the footer
                // is switched to its no-more state instead.
                if (hasMore) {
                    loadUsers(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });

        wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens HomePageActivity with the tapped user's user_id under the "uid" key.
                ActivityLauncher.startActivityWithSerializable(SearchActivity.this, HomePageActivity.class, "uid", users.get(position).getUser_id());
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is a per-event delta, so the running sum tracks distance from the top only as
                // long as it is reset when jumping back to position 0.
                scrollOffset += dy;
                if (scrollOffset >= scrollThreshold) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 搜索用户
     */
    private void loadUsers(final boolean isLoadMore) {
        // Without a network it only stops the refresh indicator and returns, leaving the current
        // results, offset and hasMore untouched.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            return;
        }
        HashMap<String, String> params = new HashMap<>(2);
        params.put("qs", keyword);
        if (isLoadMore) {
            // The offset equals the number of users already loaded: with 20 shown, the next
            // request sends start=20.
            List<SearchUserInfo> users = searchAdapter.getData();
            if (ListUtil.isNotEmpty(users)) {
                page = users.size();
            } else {
                page = 0;
            }
        } else {
            page = 0;
        }
        params.put("start", String.valueOf(page));
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
        }
        requestSubscription = apiService.postSearchUsers("v2/api/search/user", params)
                .compose(this.<CommentResult>getRxTransformer())
                .subscribe(new Subscriber<CommentResult>() {
                    @Override
                    public void onNext(CommentResult result) {
                        handleResult(result);
                    }

                    @Override
                    public void onCompleted() {
                        // Hides the cursor once a request finishes; onTouch shows it again on the
                        // next press in the input.
                        searchInput.setCursorVisible(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the results stay as they were; only a toast is shown and the
                        // refresh indicator is stopped.
                        ToastUtils.showToast(SearchActivity.this, "获取用户列表失败");
                        recyclerView.refreshComplete(5);
                    }

                    public void handleResult(CommentResult result) {
                        if (result != null) {
                            // Confirms the activity still exists before touching its views.
                            // isDestroyed needs API 17, so older versions only check the
                            // reference.
                            final WeakReference<SearchActivity> activityRef = new WeakReference<>(SearchActivity.this);
                            SearchActivity activity = activityRef.get();
                            boolean isAvailable;
                            if (Build.VERSION.SDK_INT >= 17) {
                                isAvailable = activity != null && !activity.isDestroyed();
                            } else {
                                isAvailable = activity != null;
                            }

                            if (isAvailable) {
                                List<SearchUserInfo> users = result.getData();
                                // Refresh replaces the results while load-more appends, because
                                // clearing happens only on the refresh path.
                                if (!isLoadMore) {
                                    searchAdapter.clearData();
                                }

                                if (ListUtil.isNotEmpty(users)) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    tryAgainView.setVisibility(View.GONE);
                                    tagFlowLayout.setVisibility(View.GONE);
                                    activity.searchAdapter.addData(users);
                                    emptyLayout.setVisibility(View.GONE);
                                } else {
                                    // An empty first batch shows the empty layout; an empty
                                    // load-more batch keeps the existing results and keeps the
                                    // empty layout hidden.
                                    if (!isLoadMore) {
                                        emptyLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyLayout.setVisibility(View.GONE);
                                    }
                                }

                                // The server's next flag decides whether the load-more listener
                                // may request again; when it is false the footer shows no-more
                                // right away.
                                if (result.isNext()) {
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                    recyclerView.setNoMore(true);
                                }
                                activity.recyclerView.refreshComplete(5);
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancle:
                finish();
                break;
            case R.id.tv_top:
                // Resets scrollOffset along with the jump, so later onScrolled sums count from the
                // new top position.
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(0);
                }
                scrollOffset = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN re-shows the cursor. Returning false lets the EditText still handle the
        // touch itself, for focus and cursor placement.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            searchInput.setCursorVisible(true);
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            // The trimmed text becomes the keyword, so input made only of spaces counts as empty
            // and shows the toast instead of searching.
            keyword = searchInput.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                ToastUtils.showShortToast(getApplicationContext(), R.string.search_empty);
            } else {
                noneUserView.setText(String.format(getResources().getString(R.string.none_user), keyword));
                recyclerView.refresh();
            }
        }
        return false;
    }
}
