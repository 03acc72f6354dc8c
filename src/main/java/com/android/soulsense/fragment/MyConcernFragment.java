/*
 * Shows a paged feed of followed cards in a pull-to-refresh list backed by a POST endpoint.
 * Refreshing loads page one through setChildrenVisible(false), and load-more appends through
 * setChildrenVisible(true); hasMore and lastTime come from each reply and steer the next requests.
 * Two RxBus subscriptions keep rows in step with edited cards and move the back-to-top view, while
 * scrollOffset decides when that view shows. When the stored headerMode is 0, an extra row of item
 * type 1 sits at index 0 above the cards.
 */
package com.android.soulsense.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.adapter.SanctumMulitAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.Glide;

import rx.functions.Action1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyConcernFragment extends BaseFragment implements View.OnClickListener {

  private LRecyclerView recyclerView;
  private SanctumMulitAdapter adapter;
  private LRecyclerViewAdapter recyclerAdapter;
  private ApiService apiService;
  private Subscription listSubscription;
  private Subscription cardSubscription;
  private Subscription topMarginSubscription;
  /**
   * Handed to the adapter's constructor; the item-click handler reads rows from this list by
   * position.
   */
  private List<CardInfo> cards;
  private RelativeLayout emptyView;
  /**
   * Read once in initData; 0 means the list starts with a header row of item type 1, which shifts
   * the paging offset and the empty test.
   */
  private int headerMode;
  private int screenHeight;
  /**
   * Running sum of vertical scroll deltas in pixels, compared with screenHeight to toggle topView
   * and reset to 0 by onClick and onDoubleClick.
   */
  private int scrollOffset;
  private NoBugLinearLayoutManager layoutManager;
  private TextView topView;
  /**
   * Offset sent as "start"; 0 asks for the first page.
   */
  private int requestStart;
  /**
   * The next flag of the latest successful reply; load-more sends a request only while it is true.
   */
  private boolean hasMore;
  private SharePopup sharePopup;
  /**
   * Taken from each first-page reply and sent as "time" with every request whose start is not 0.
   */
  private String lastTime;

  @Override
  protected void initData() {
    // Screen height in pixels, used as the scroll distance after which the back-to-top view
    // appears.
    screenHeight = ViewUtils.getScreenHeight(getActivity());
    cards = new ArrayList<>();
    apiService = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
    headerMode = AppPreferences.getInstance(getActivity().getApplicationContext()).getFollowIsHide();
    // initRecycler dereferences recyclerView and topView, so initViews must already have bound
    // them.
    initRecycler();
    // The bus handlers read the adapter, so they are subscribed only after initRecycler has
    // created it.
    isResumedState();
  }

  @Override
  protected void initViews(View view) {
    recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
    emptyView = (RelativeLayout) view.findViewById(R.id.rl_empty);
    topView = (TextView) view.findViewById(R.id.tv_top);
    topView.setOnClickListener(this);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_attention_card;
  }

  /**
   * Requests one page of the follow feed. With loadMore false it asks from offset 0 and replaces
   * all rows on reply; with true it asks from the current card count and appends. Without a
   * network it only shows a toast and ends the refresh indicator, leaving rows and hasMore
   * unchanged.
   */
  private void setChildrenVisible(boolean loadMore) {
    if (!DeviceUtils.isNetworkAvailable(getActivity())) {
      ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
      recyclerView.refreshComplete(5);
      return;
    }
    HashMap<String, String> positionMap = new HashMap<>(1);
    if (loadMore) {
      List<CardInfo> cardInfos = adapter.getData();
      if (ListUtil.isNotEmpty(cardInfos)) {
        // In header mode 0 the first item is the header, not a card
        if (headerMode == 0) {
          // For example, 21 rows including the header give start=20.
          requestStart = cardInfos.size() - 1;
        } else {
          requestStart = cardInfos.size();
        }
      } else {
        requestStart = 0;
      }
    } else {
      requestStart = 0;
    }
    positionMap.put("start", String.valueOf(requestStart));
    if (requestStart != 0) {
      positionMap.put("time", lastTime);
    }
    listSubscription = apiService.postCardsPrimary("v2/api/feed/follow/list", positionMap)
        .compose(getRxTransformer())
        .subscribe(new Subscriber<CommentResult>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
            // A failed request keeps the current rows and hasMore; only the refresh indicator is
            // stopped.
            ToastUtils.showToast(MyConcernFragment.this.getActivity(), "获取列表失败");
            recyclerView.refreshComplete(5);
          }

          @Override
          public void onNext(CommentResult result) {
            if (result != null) {
              WeakReference<MyConcernFragment> reference = new WeakReference<>(MyConcernFragment.this);
              MyConcernFragment fragment = reference.get();
              if (fragment != null && !fragment.isDetached()) {
                List<CardInfo> data = result.getData();
                // Old rows are cleared only once a first-page reply arrives, so the list keeps its
                // content while the request is in flight.
                if (!loadMore) {
                  lastTime = result.getTime();
                  adapter.clearData();
                  // The placeholder is inserted into the reply's own list before it is added, so
                  // it lands at adapter index 0.
                  if (headerMode == 0) {
                    CardInfo cardInfo = new CardInfo();
                    cardInfo.setItemType(1);
                    data.add(0, cardInfo);
                  }
                }
                if (ListUtil.isNotEmpty(data)) {
                  fragment.adapter.addData(data);
                }
                List<CardInfo> cardInfos = fragment.adapter.getData();
                boolean canLoadParent = headerMode == 0;
                // The list counts as empty when it holds nothing beyond the header; with
                // headerMode 0 a single row means no cards.
                if (ListUtil.isNotEmpty(cardInfos) && cardInfos.size() > (canLoadParent ? 1 : 0)) {
                  emptyView.setVisibility(View.GONE);
                  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                  // With cards, the list fills its parent and the empty view is hidden.
                  recyclerView.setLayoutParams(layoutParams);
                } else {
                  emptyView.setVisibility(View.VISIBLE);
                  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                  recyclerView.setLayoutParams(layoutParams);
                }
                // Updated after every successful reply, first page or not.
                hasMore = result.isNext();
                fragment.recyclerView.refreshComplete(5);
                fragment.recyclerView.finishLoading();
              }
            }
          }
        });
  }

  /**
   * Builds SanctumMulitAdapter over cards, wraps it in the LRecyclerViewAdapter the list displays,
   * sets the refresh header and load-more footer, registers every handler, then starts the first
   * load.
   */
  private void initRecycler() {
    adapter = new SanctumMulitAdapter(getActivity(), cards);
    recyclerAdapter = new LRecyclerViewAdapter(adapter);
    recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
    recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
    recyclerView.setAdapter(recyclerAdapter);
    layoutManager = new NoBugLinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    adapter.setFromType(1);
    adapter.setForwardListener(new CardClickListener() {
      @Override
      public void onCardClick(final View view, final CardInfo card) {
        // Each forward tap builds a new popup for that card; the chosen target id picks a
        // ShareActivity method, so the host activity must be a ShareActivity or the cast throws
        // ClassCastException.
        sharePopup = new SharePopup(getActivity(), new SharePopup.ShareListener() {
          @Override
          public void onShareTo(int shareMode) {
            switch (shareMode) {
              case R.id.fl_weixin:
                ((ShareActivity) getActivity()).shareCardToSession(card);
                break;
              case R.id.fl_friend:
                ((ShareActivity) getActivity()).shareCardToTimeline(card);
                break;
              case R.id.fl_weibo:
                ((ShareActivity) getActivity()).shareCardToWeibo(card);
                break;
              case R.id.fl_qq:
                ((ShareActivity) getActivity()).shareCardViaQq(card);
                break;
              default:
                break;
            }
          }
        });
        sharePopup.show(view);
      }
    });
    recyclerView.setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
        setChildrenVisible(false);
      }
    });
    recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // When the last reply said there is no next page, no request is made and the footer
        // switches to its no-more state.
        if (hasMore) {
          setChildrenVisible(true);
        } else {
          recyclerView.setNoMore(true);
        }
      }
    });
    recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        // A row of item type 1 is the header and calls into HomeActivity, which must be the host,
        // instead of opening a detail page.
        if (ListUtil.isNotEmpty(cards)) {
          CardInfo cardInfo = cards.get(position);
          if (cardInfo.getItemType() == 1) {
            ((HomeActivity) getActivity()).showEnlightenmentFirst();
          } else {
            ((BaseActivity) getActivity()).postStats(cardInfo.getMsg_id(), 0, 0);
            Bundle cardBundle = new Bundle();
            cardBundle.putSerializable("card_info", cards.get(position));
            cardBundle.putInt("position", position);
            // Opens the detail page for a result with request code 202, passing the card and its
            // index inside the "card_bundle" extra.
            ActivityLauncher.startActivityWithBundleForResult(getActivity(), CardDetailActivity.class, "card_bundle", cardBundle, 202);
          }
        }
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
        // dy is positive when scrolling down, so on a 1920 px screen the view appears after 1920
        // px of net downward scroll and hides once the sum falls below that.
        scrollOffset += dy;
        if (scrollOffset >= screenHeight) {
          topView.setVisibility(View.VISIBLE);
        } else {
          topView.setVisibility(View.INVISIBLE);
        }
      }
    });
    // Starts the first load by refreshing the list, whose refresh listener is registered above.
    recyclerView.refresh();
  }

  /**
   * Unsubscribes the list request and both bus subscriptions so their callbacks stop touching
   * views after teardown, then cancels adapter requests and clears Glide loads on the image views
   * the adapter reports.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (listSubscription != null && !listSubscription.isUnsubscribed()) {
      listSubscription.unsubscribe();
    }
    if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
      cardSubscription.unsubscribe();
    }
    if (topMarginSubscription != null && !topMarginSubscription.isUnsubscribed()) {
      topMarginSubscription.unsubscribe();
    }
    if (adapter != null) {
      adapter.cancelRequests();
    }
    List<ImageView> imageViews = adapter.getImageViews();
    if (ListUtil.isNotEmpty(imageViews)) {
      for (int i = 0; i < imageViews.size(); i++) {
        ImageView imageView = imageViews.get(i);
        if (imageView != null) {
          Glide.clear(imageView);
        }
      }
    }
  }

  private void isResumedState() {
    // Handles an edited card posted on the bus. The row is found by msg_id, while the posted
    // position only serves as a bound against the row count; the first match is replaced and
    // redrawn with the "notify_item" payload, its data index mapped to the wrapping adapter's
    // position.
    cardSubscription = RxBus.getInstance().observe(CardWithPosition.class).subscribe(new Action1<CardWithPosition>() {
      @Override
      public void call(CardWithPosition cardWithPosition) {
        List<CardInfo> cardInfos = adapter.getData();
        if (cardWithPosition != null && ListUtil.isNotEmpty(cardInfos) && cardInfos.size() > cardWithPosition.getPosition()) {
          CardInfo cardInfo = cardWithPosition.getCardInfo();
          if (cardInfo != null) {
            int position = -1;
            for (int i = 0; i < cardInfos.size(); i++) {
              CardInfo card = cardInfos.get(i);
              if (card != null && TextUtils.equals(card.getMsg_id(), cardInfo.getMsg_id())) {
                position = i;
                break;
              }
            }
            if (position != -1) {
              cardInfos.set(position, cardInfo);
              recyclerAdapter.notifyItemChanged(recyclerAdapter.getAdapterPosition(false, position),
                  "notify_item");
            }
          }
        }
      }
    });
    // Any Integer on the bus moves topView: setMargins gets 20 dp and then -16 dp plus twice the
    // value as its last two arguments, so a value of 30 adds 60 px to the second.
    topMarginSubscription = RxBus.getInstance().observe(Integer.class).subscribe(new Action1<Integer>() {
      @Override
      public void call(Integer margin) {
        ViewUtils.setMargins(topView, 0, 0, ViewUtils.dp2px(getActivity(), 20),
            ViewUtils.dp2px(getActivity(), -16) + margin * 2);
      }
    });
  }

  /**
   * The back-to-top tap resets the parent's nested layout (the parent must be a SanctumFragment),
   * jumps to the first row, reloads page one and zeroes scrollOffset so the view hides on the next
   * scroll check.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_top:
        ((SanctumFragment) getParentFragment()).resetNestedLayout();
        if (layoutManager != null) {
          layoutManager.scrollToPosition(0);
        }
        if (recyclerView != null) {
          recyclerView.refresh();
        }
        scrollOffset = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Performs the same reset as the back-to-top tap, except that the parent layout is left as it
   * is.
   */
  @Override
  public void onDoubleClick() {
    if (layoutManager != null) {
      layoutManager.scrollToPosition(0);
    }
    if (recyclerView != null) {
      recyclerView.refresh();
    }
    scrollOffset = 0;
  }
}
