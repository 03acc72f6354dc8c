/*
 * Shows the latest cards of one topic in a pull-to-refresh list, paging a POST endpoint by item
 * offset. initData reads the topic id and pitch name from the arguments, builds the adapter chain
 * and loads page one at once; load-more appends while the last reply's next flag holds. Bus events
 * keep the rows in step: an edited card replaces its row by msg_id, any PostInfo clears the list
 * and reloads, and an Integer shifts the back-to-top view. getScrollView exposes the list to
 * ScrollHelper, and onDestroyView ends the subscriptions and image loads.
 */
package com.android.soulsense.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.ChallengeActivity;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.adapter.CampaignAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.ScrollHelper;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.PostInfo;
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

public class NewCampaignFragment extends BaseFragment implements View.OnClickListener , ScrollHelper.ScrollTargetProvider {

  private LRecyclerView recyclerView;
  private CampaignAdapter adapter;
  private LRecyclerViewAdapter recyclerAdapter;
  private ApiService apiService;
  private Subscription listSubscription;
  private Subscription cardSubscription;
  private Subscription postSubscription;
  private Subscription refreshSubscription;
  private Subscription topMarginSubscription;
  /**
   * Handed to the adapter; the delete and item-click handlers index this list directly by
   * position.
   */
  private List<CardInfo> cards;
  private int requestStart;
  /**
   * The next flag of the latest successful reply; load-more sends a request only while it is true.
   */
  private boolean hasMore;
  private AppPreferences settings;
  private SharePopup sharePopup;
  private TextView topView;
  private int screenHeight;
  /**
   * Running sum of vertical scroll deltas in pixels, compared with screenHeight to toggle topView
   * and reset to 0 by onClick and onDoubleClick.
   */
  private int scrollOffset;
  /**
   * Read from the "topic_id" argument and sent with every page request.
   */
  private String topicId;
  private NoBugLinearLayoutManager layoutManager;
  /**
   * Read from the "pitch_name" argument and passed only to the adapter's constructor.
   */
  private String pitchName;

  @Override
  protected void initData() {
    cards = new ArrayList<>();
    // getArguments() must be non-null, since both keys are read from it without a check.
    topicId = getArguments().getString("topic_id");
    pitchName = getArguments().getString("pitch_name");
    screenHeight = ViewUtils.getScreenHeight(getActivity());
    settings = AppPreferences.getInstance(getActivity().getApplicationContext());
    apiService = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
    // initRecycler dereferences recyclerView and ends by requesting page one, so the views and
    // topicId must already be set; the bus handlers read the adapter it creates.
    initRecycler();
    isResumedState();
  }

  @Override
  protected void initViews(View view) {
    recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
    topView = (TextView) view.findViewById(R.id.tv_top);
    topView.setOnClickListener(this);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_all_card;
  }

  /**
   * Loads one page. A first-page load replaces the rows once its reply arrives; load-more
   * appends.
   */
  private void setChildrenVisible(boolean loadMore) {
    // Without a network only a toast is shown and the refresh indicator stopped; rows and hasMore
    // stay unchanged.
    if (!DeviceUtils.isNetworkAvailable(getActivity())) {
      ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
      recyclerView.refreshComplete(5);
      return;
    }
    HashMap<String, String> positionMap = new HashMap<>(1);
    if (loadMore) {
      List<CardInfo> cardInfos = adapter.getData();
      if (ListUtil.isNotEmpty(cardInfos)) {
        // The offset is the item count. For example, 20 items request start=20.
        requestStart = cardInfos.size();
      } else {
        requestStart = 0;
      }
    } else {
      requestStart = 0;
    }
    positionMap.put("start", String.valueOf(requestStart));
    // Every page, first or later, is scoped to the same topic.
    positionMap.put("topic_id", topicId);
    listSubscription = apiService.postCardsTertiary("v2/api/topic/latest", positionMap)
        .compose(getRxTransformer())
        .subscribe(new Subscriber<CommentResult>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
            // A failed request keeps the current rows and hasMore; only the refresh indicator is
            // stopped.
            ToastUtils.showToast(NewCampaignFragment.this.getActivity(), "获取列表失败");
            recyclerView.refreshComplete(5);
          }

          @Override
          public void onNext(CommentResult result) {
            if (result != null) {
              WeakReference<NewCampaignFragment> reference = new WeakReference<>(NewCampaignFragment.this);
              NewCampaignFragment fragment = reference.get();
              if (fragment != null && !fragment.isDetached()) {
                List<CardInfo> data = result.getData();
                // Old rows go only when a first-page reply arrives, so the list keeps its content
                // while the request is in flight.
                if (!loadMore) {
                  fragment.adapter.clearData();
                }
                if (ListUtil.isNotEmpty(data)) {
                  fragment.adapter.addData(data);
                }
                // An empty page still ends the refresh indicator and updates hasMore but adds no
                // rows.
                fragment.recyclerView.refreshComplete(5);
                hasMore = result.isNext();
              }
            }
          }
        });
  }

  /**
   * Builds CampaignAdapter over cards, wraps it in the LRecyclerViewAdapter the list displays,
   * sets the header, footer, arrow and progress styles, registers the handlers, then loads page
   * one by a direct call rather than through a refresh.
   */
  private void initRecycler() {
    adapter = new CampaignAdapter(getActivity(), cards, pitchName);
    recyclerAdapter = new LRecyclerViewAdapter(adapter);
    recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
    recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
    recyclerView.setAdapter(recyclerAdapter);
    recyclerView.setLayoutManager(layoutManager = new NoBugLinearLayoutManager(getActivity()));
    recyclerView.setRefreshProgressStyle(23);
    recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
    recyclerView.setLoadingMoreProgressStyle(22);
    recyclerView.setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
        setChildrenVisible(false);
      }
    });
    adapter.setFromType(3);
    adapter.setOnDeleteListener(new PageSelectListener() {
      @Override
      public void onPageSelected(int position) {
        // A delete removes the row at that index from cards and redraws the inner adapter.
        cards.remove(position);
        adapter.notifyDataSetChanged();
      }
    });
    adapter.setOnForwardListener(new CardClickListener() {
      @Override
      public void onCardClick(final View view, final CardInfo card) {
        // Each forward tap builds a new popup for that card; a target id without a case does
        // nothing, and the host activity must be a ShareActivity or the cast throws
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
    recyclerAdapter.setOnItemClickListener(new com.android.soulsense.custom.recycler.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        if (ListUtil.isNotEmpty(cards)) {
          CardInfo cardInfo = cards.get(position);
          // Rows of item type 1 open ChallengeActivity; other rows post a view stat, which needs a
          // BaseActivity host, and open the detail page for a result with request code 202.
          if (cardInfo.getItemType() == 1) {
            startActivity(new Intent(getContext(), ChallengeActivity.class));
          } else {
            ((BaseActivity) getActivity()).postStats(cardInfo.getMsg_id(), 0, 0);
            Bundle cardBundle = new Bundle();
            cardBundle.putSerializable("card_info", cardInfo);
            cardBundle.putInt("position", position);
            // The card and its index travel inside the "card_bundle" extra.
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
    // Starts the first page load as soon as the list is wired.
    setChildrenVisible(false);
  }

  /**
   * Unsubscribes the list request and the bus subscriptions so their callbacks stop touching views
   * after teardown, then cancels adapter requests and clears Glide loads on the image views the
   * adapter reports.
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
    if (postSubscription != null && !postSubscription.isUnsubscribed()) {
      postSubscription.unsubscribe();
    }
    if (refreshSubscription != null && !refreshSubscription.isUnsubscribed()) {
      refreshSubscription.unsubscribe();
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
    // Any PostInfo event, whatever its content, clears the rows, redraws the empty list and
    // requests page one.
    postSubscription = RxBus.getInstance().observe(PostInfo.class).subscribe(new Action1<PostInfo>() {
      @Override
      public void call(PostInfo postInfo) {
        adapter.clearData();
        recyclerAdapter.notifyDataSetChanged();
        setChildrenVisible(false);
      }
    });
    // Any Integer on the bus moves topView: setMargins gets 20 dp and then -16 dp plus twice the
    // value as its last two arguments, so a value of 30 adds 60 px to the second.
    topMarginSubscription = RxBus.getInstance().observe(Integer.class).subscribe(new Action1<Integer>() {
      @Override
      public void call(Integer bottom) {
        ViewUtils.setMargins(topView, 0, 0, ViewUtils.dp2px(getActivity(), 20),
            ViewUtils.dp2px(getActivity(), -16) + bottom * 2);
      }
    });
  }

  /**
   * Hands the list to ScrollHelper as this fragment's scroll target.
   */
  @Override
  public View getScrollView() {
    return recyclerView;
  }

  /**
   * The back-to-top tap scrolls to row 0 through both the list and its layout manager, zeroes
   * scrollOffset so the view hides on the next scroll check, and reloads page one; the parent
   * fragment is not touched.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_top:
        recyclerView.scrollToPosition(0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(0);
        }
        scrollOffset = 0;
        if (recyclerView != null) {
          recyclerView.refresh();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Performs the same reset as the back-to-top tap, starting from the layout manager.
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
