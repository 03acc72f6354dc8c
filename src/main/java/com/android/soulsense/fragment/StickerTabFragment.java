/*
 * Shows one category of stickers in a three-column staggered grid, loading pages from the sticker
 * API and letting the user pick one sticker for the host activity. initViews binds the list and
 * creates the API client, then initData sets up the list and requests the first page. Scrolling to
 * the end fetches the next page while the server reports more, and tapping a sticker toggles it as
 * the selection passed to StickerPhotoActivity. The pending request is cancelled in onDestroy.
 */
package com.android.soulsense.fragment;

import android.annotation.SuppressLint;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.activity.StickerPhotoActivity;
import com.android.soulsense.adapter.StickerAtomAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.SSLoadingStickerFooter;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.StickerAtomInfo;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class StickerTabFragment extends BaseFragment {

    /**
     * Values 1 to 4 are sent as the catalog parameter; any other value sends no catalog.
     */
    private int category;

    private List<StickerAtomInfo> stickers;
    private StickerAtomAdapter stickerAdapter;
    private LRecyclerViewAdapter wrappedAdapter;
    private LRecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private ApiService api;
    private Subscription subscription;
    /**
     * Starts false and is updated from each non-null server result; load-more is refused while it
     * is false.
     */
    private boolean hasMore;
    /**
     * Holds the item offset sent as "start", not a page number.
     */
    private int page;
    /**
     * Adapter position of the chosen sticker, or -1 when none is chosen.
     */
    private int selectedPosition = -1;


    /**
     * The category fixes which catalog every request from this tab asks for.
     */
    @SuppressLint("ValidFragment")
    public StickerTabFragment(int category) {
        this.category = category;
    }

    @Override
    protected void initData() {
        stickers = new ArrayList<>();
        initRecyclerView();
    }


    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.rv_card);
        api = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sticker_tab;
    }

    private void initRecyclerView() {
        stickerAdapter = new StickerAtomAdapter(getActivity(), stickers);
        wrappedAdapter = new LRecyclerViewAdapter(stickerAdapter);
        recyclerView.setLoadMoreFooter(new SSLoadingStickerFooter(getActivity()));
        recyclerView.setAdapter(wrappedAdapter);

        // Three vertical columns; GAP_HANDLING_NONE stops items from being moved between columns
        // to close gaps.
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setOnLoadMoreListener(new com.android.soulsense.custom.recycler.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Before the first response arrives, hasMore is still false, so an early load-more
                // marks the list as finished.
                if(hasMore){
                    setChildrenVisible(true);
                }else {
                    recyclerView.setNoMore(true);
                }
            }
        });

        wrappedAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the selected sticker again clears the choice and hands the activity an
                // empty path. Tapping another sticker moves the choice and passes that sticker's
                // image. The host must be a StickerPhotoActivity or the cast throws.
                if (selectedPosition == position) {
                    selectedPosition = -1;
                    stickerAdapter.clearSelection();
                    ((StickerPhotoActivity)getActivity()).setSelectedPath("");
                } else {
                    selectedPosition = position;
                    stickerAdapter.setSelectedPosition(position);
                    ((StickerPhotoActivity)getActivity()).setSelectedPath(stickers.get(position).getImg());
                }
            }
        });

        // Loads the first page from offset 0.
        setChildrenVisible(false);
    }


    /**
     * true appends the next page and false reloads from the start. For example, with 30 items
     * held, "start" is sent as 30.
     */
    private void setChildrenVisible(final boolean isRefresh) {
        if (isRefresh) {
            List<StickerAtomInfo> atomInfos = stickerAdapter.getData();
            if(ListUtil.isNotEmpty(atomInfos)){
                this.page = atomInfos.size();
            }else {
                this.page = 0;
            }
        } else {
            this.page = 0;
        }
        HashMap<String, String> params = new HashMap<>();
        switch (category){
            case 1:
                params.put("catalog", "1");
                break;
            case 2:
                params.put("catalog", "2");
                break;
            case 3:
                params.put("catalog", "3");
                break;
            case 4:
                params.put("catalog", "4");
                break;
            default:
                break;
        }
        params.put("start", String.valueOf(this.page));
        // Only the latest subscription is kept, so onDestroy can cancel just that one.
        subscription = api.postStickers("v2/api/sticker/atom", params)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(getActivity(), "获取列表失败");
                // Closes the loading state on failure, as the success path does.
                recyclerView.refreshComplete(15);
            }

            @Override
            public void onNext(Object info) {
                handleResult((CommentResult) info);
            }

            void handleResult(CommentResult result) {
                // A null result leaves the list, the loading state and hasMore untouched.
                if (result != null) {
                    List list = result.getData();
                    if (ListUtil.isNotEmpty(list)) {
                        // Old items are cleared only on a reload and only when the new page is
                        // non-empty, so an empty reload keeps what was shown.
                        if (!isRefresh) {
                            stickerAdapter.clearData();
                        }
                        stickerAdapter.addData(list);
                    }
                    recyclerView.refreshComplete(15);
                    // isNext from the server decides whether the next load-more fetches more items
                    // or marks the list as done.
                    hasMore = result.isNext();
                }

            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops a request still in flight so that its callbacks do not touch views after the
        // fragment is gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

    }

}
