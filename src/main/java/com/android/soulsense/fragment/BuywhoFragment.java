/*
 * Loads a list of photo URLs and a store link in one request and a wallet code in another. The
 * photos show in a static list, and a bottom bar copies the code to the clipboard and opens the
 * link. initData starts both requests through isResumedState, applies the current bottomVisible
 * value, and listens for Integer bus events that shift the bottom layout. photoUrls, tbUrl,
 * copyText and bottomVisible are filled in as the answers arrive, so a click reads whatever has
 * arrived so far. onDestroyView cancels the subscriptions and clears image loads on the adapter's
 * image views.
 */
package com.android.soulsense.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CrossAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.BuyWhoInfo;
import com.android.soulsense.modle.WalletInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class BuywhoFragment extends BaseFragment implements View.OnClickListener {
    private Subscription paddingSubscription, requestSubscription, walletSubscription;
    private LRecyclerViewAdapter recyclerAdapter;
    private LRecyclerView recyclerView;
    private List<String> photoUrls;
    private String copyText, tbUrl;
    private CrossAdapter crossAdapter;
    /**
     * Starts false and is set only by the wallet handler, which also applies it to the bar
     * directly.
     */
    private boolean bottomVisible;
    private RelativeLayout bottomLayout, bottomPaddingLayout;

    @Override
    protected void initData() {
        isResumedState();
        // This runs right after the requests are sent, so it applies whatever bottomVisible holds
        // at that moment. The wallet handler sets the visibility again when its answer comes in.
        if (bottomVisible) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        paddingSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        setBottomPadding((Integer) o);
                    }

                    // Bottom margin = dp(44) − top + dp(55). For example, with top = 30 on a 2x
                    // screen it is 88 − 30 + 110 = 168 px.
                    public void setBottomPadding(Integer top) {
                        ViewUtils.setMargins(bottomPaddingLayout, 0, 0, 0, ViewUtils.dp2px
                                (getActivity(), 44) - top + ViewUtils.dp2px(getActivity(), 55));
                    }

                });
    }

    private void isResumedState() {

        // Two requests go out back to back. Only the photo request builds the list; the wallet
        // result shows the bottom bar and gives the code it copies.
        requestSubscription = ApiClient.getRetrofit(getActivity())
                .create(ApiService.class)
                .postBuyWho("v2/api/buy")
                .compose(getRxTransformer())
                .subscribe(new Subscriber<BuyWhoInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(BuyWhoInfo buyWhoInfo) {
                        handleBuyWho(buyWhoInfo);
                    }


                    // Only the first data entry is used. The list adapter is built only once the
                    // photos arrive, so the list stays empty until then.
                    public void handleBuyWho(BuyWhoInfo buyWhoInfo) {
                        if (buyWhoInfo != null) {
                            photoUrls = buyWhoInfo.getData().get(0).getPhotos();
                            tbUrl = buyWhoInfo.getData().get(0).getTb_url();
                            initAdapter();
                        }
                    }
                });
        walletSubscription = ApiClient.getRetrofit(getActivity())
                .create(ApiService.class).getWallet("api/wallets")
                .compose(getRxTransformer())
                .subscribe(new Subscriber<HttpResult<WalletInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(HttpResult<WalletInfo> walletInfo) {
                        handleWallet(walletInfo);
                    }

                    public void handleWallet(HttpResult<WalletInfo> walletInfo) {
                        if (walletInfo != null) {
                            // The bar shows the first wallet entry's code when the answer says so.
                            bottomVisible = walletInfo.getData().getShow_tb_code();
                            copyText = walletInfo.getData().getWallet().get(0).getTb_code();
                            bottomLayout.setVisibility(bottomVisible ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_cross);
        bottomPaddingLayout = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        bottomLayout = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        view.findViewById(R.id.tv_open).setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buywho;
    }

    /**
     * Runs on each photo response, replacing any earlier adapter. Paging and pull-to-refresh are
     * turned off because the photos come in one request.
     */
    private void initAdapter() {
        crossAdapter = new CrossAdapter(this, photoUrls);
        recyclerAdapter = new LRecyclerViewAdapter(crossAdapter);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity()));
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These ids share this handler: the text is copied first, then the page is opened.
            case R.id.tv_open:
            case R.id.ll_contant:
            case R.id.rl_bottom:
                // Each click copies the current copyText and then opens the store link or web page
                // for tbUrl.
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(copyText);
                ActivityLauncher.openTaobaoOrWebPage(getActivity(), tbUrl);
                break;
        }
    }

    /**
     * Besides cancelling the active subscriptions, clears the image load on every non-null image
     * view the adapter reports, if an adapter was ever built.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (paddingSubscription != null && !paddingSubscription.isUnsubscribed()) {
            paddingSubscription.unsubscribe();
        }
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
        }
        if (walletSubscription != null && !walletSubscription.isUnsubscribed()) {
            walletSubscription.unsubscribe();
        }
        if (crossAdapter != null) {
            List<ImageView> imageViewList = crossAdapter.getImageViews();
            if (ListUtil.isNotEmpty(imageViewList)) {
                for (int i = 0; i < imageViewList.size(); i++) {
                    ImageView imageView = imageViewList.get(i);
                    if (imageView != null) {
                        Glide.clear(imageView);
                    }
                }
            }
        }
    }
}
