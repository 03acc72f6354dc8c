/*
 * Fetches a wallet list over the network and turns its first three entries into swipeable card
 * pages, with a titled tab strip above them. initData creates the page list and starts the
 * request. On success, handleResult passes the list and the response's show flag to setupPages.
 * setupPages builds one CrossFragment for each non-null entry, installs the pager adapter, narrows
 * titles to the pages it built, and then builds the tab strip in isResumedState. The tab strip
 * reads the shared titles field for both its count and its labels, so titles has to be narrowed
 * before isResumedState runs. The request subscription is kept in a field so that onDestroyView
 * can cancel it.
 */
package com.android.soulsense.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.indicator.CommonNavigator;
import com.android.soulsense.custom.indicator.MagicIndicator;
import com.android.soulsense.custom.indicator.MagicIndicatorHelper;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;
import com.android.soulsense.custom.indicator.base.PagerTitleView;
import com.android.soulsense.custom.indicator.indicators.LinePagerIndicator;
import com.android.soulsense.custom.indicator.titles.BadgePagerTitleView;
import com.android.soulsense.custom.indicator.titles.ColorTitleView;
import com.android.soulsense.custom.indicator.titles.SimpleTitleView;
import com.android.soulsense.modle.WalletInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class FetishismFragment extends BaseFragment implements View.OnClickListener {
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Labels for the tab strip. After setupPages, it holds only the labels of the pages that were
     * built, in page order, so titles[i] labels pager page i.
     */
    private String[] titles = null;
    /**
     * Fixed label for each wallet slot: entry 0 takes index 0, entry 1 takes index 1, and entry 2
     * takes index 2. A skipped entry also skips its label.
     */
    private static final String[] TAB_TITLES = {"Cross", "Tails", "Luna"};
    private List<BaseFragment> fragments;
    /**
     * The in-flight wallet request, cancelled in onDestroyView.
     */
    private Subscription subscription;

    {
        // The tab strip takes its count from this array; setupPages replaces it with the titles of
        // the pages added.
        titles = new String[]{"Cross", "Tails", "Luna"};
    }


    @Override
    protected void initData() {
        // A capacity of 3 matches the most pages setupPages can add. The list is created before
        // loadWallets, so the response handler finds it ready.
        fragments = new ArrayList<>(3);
        loadWallets();
    }

    /**
     * Builds nothing when the list is null or empty. Otherwise it reads entries 0, 1 and 2 where
     * present, and a null or missing entry gets no page.
     */
    private void setupPages(List<WalletInfo.WalletBean> wallets, boolean showTbCode) {
        // All three fragments are created up front. A fragment whose wallet entry is null or
        // missing is never added to the pager.
        BaseFragment fragment_1 = new CrossFragment();
        BaseFragment fragment_2 = new CrossFragment();
        BaseFragment fragment_3 = new CrossFragment();
        List<String> shownTitles = new ArrayList<>();
        if (ListUtil.isNotEmpty(wallets)) {
            Bundle bundle_1 = new Bundle();
            WalletInfo.WalletBean walletBean1 = wallets.get(0);
            if (walletBean1 != null) {
                // The cast requires getPhotos to return an ArrayList; any other List type throws
                // ClassCastException here.
                bundle_1.putStringArrayList("image_lists", (ArrayList<String>) walletBean1.getPhotos());
                bundle_1.putString("tb_psw", walletBean1.getTb_code());
                bundle_1.putString("tb_url", walletBean1.getTb_url());
                // tb_show is the same for every page, because it comes from the response-level
                // flag and not from the entry.
                bundle_1.putBoolean("tb_show", showTbCode);
                fragment_1.setArguments(bundle_1);
                fragments.add(fragment_1);
                shownTitles.add(TAB_TITLES[0]);
            }

            Bundle bundle_2 = new Bundle();
            // The size check keeps a one-entry list from throwing IndexOutOfBoundsException; a
            // missing entry is treated like a null one.
            WalletInfo.WalletBean walletBean2 = wallets.size() > 1 ? wallets.get(1) : null;
            if (walletBean2 != null) {
                bundle_2.putStringArrayList("image_lists", (ArrayList<String>) walletBean2.getPhotos());
                bundle_2.putString("tb_psw", walletBean2.getTb_code());
                bundle_2.putString("tb_url", walletBean2.getTb_url());
                bundle_2.putBoolean("tb_show", showTbCode);
                fragment_2.setArguments(bundle_2);
                fragments.add(fragment_2);
                shownTitles.add(TAB_TITLES[1]);
            }

            Bundle bundle_3 = new Bundle();
            WalletInfo.WalletBean walletBean3 = wallets.size() > 2 ? wallets.get(2) : null;
            if (walletBean3 != null) {
                bundle_3.putStringArrayList("image_lists", (ArrayList<String>) walletBean3.getPhotos());
                bundle_3.putString("tb_psw", walletBean3.getTb_code());
                bundle_3.putString("tb_url", walletBean3.getTb_url());
                bundle_3.putBoolean("tb_show", showTbCode);
                fragment_3.setArguments(bundle_3);
                fragments.add(fragment_3);
                shownTitles.add(TAB_TITLES[2]);
            }
            // The adapter is created only after all pages are added, so it sees the final page
            // list.
            CardFragmentAdapter cardFragmentAdapter = new CardFragmentAdapter(getChildFragmentManager(), fragments);
            viewPager.setAdapter(cardFragmentAdapter);
            // Example: entries [a, null, c] give pages for a and c and titles {Cross, Luna}. Tab
            // positions 0 and 1 then line up with pager pages 0 and 1.
            titles = shownTitles.toArray(new String[0]);
            // The tab strip is built only after titles is narrowed, since its adapter reads titles
            // for both the count and the labels.
            isResumedState();
        }
    }

    @Override
    protected void initViews(View rootView) {
        magicIndicator = (MagicIndicator) rootView.findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_fetishism;
    }

    /**
     * Builds a CommonNavigator whose adapter draws one title per entry in titles, attaches it to
     * magicIndicator, spaces the titles apart, and links the indicator to viewPager. It runs after
     * the pager has its adapter.
     */
    private void isResumedState() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                // The tab count follows titles, which can be fewer than three after setupPages.
                return titles.length;
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int position) {
                BadgePagerTitleView pagerTitleView = new BadgePagerTitleView(context);

                //选择和未选择的颜色
                SimpleTitleView simplePagerTitleView = new ColorTitleView(context);
                simplePagerTitleView.setNormalColor(Color.GRAY);
                simplePagerTitleView.setSelectedColor(Color.WHITE);
                // The new.ttf asset is loaded again for every title view created.
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "new.ttf");
                simplePagerTitleView.setTypeface(tf);
                simplePagerTitleView.setText(titles[position]);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is final, so the click handler selects the pager page at this
                        // tab's index.
                        viewPager.setCurrentItem(position);
                    }
                });
                pagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                pagerTitleView.updateLayout();
                return pagerTitleView;
            }

            @Override
            public PagerIndicator getIndicator(Context context) {
                LinePagerIndicator pagerIndicator = new LinePagerIndicator(context);
                // A single white line marks the selected tab.
                pagerIndicator.setColors(Color.WHITE);
                return pagerIndicator;
            }
        });

        magicIndicator.setNavigator(commonNavigator);

        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // Invisible divider that only adds spacing between the titles
        ColorDrawable colorDrawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                // The ColorDrawable draws nothing visible here, but LinearLayout sizes middle
                // dividers by their intrinsic width. The reported 15 dp therefore becomes the gap
                // between titles.
                return ViewUtils.dp2px(getActivity(), 15);
            }
        };
        titleContainer.setDividerDrawable(colorDrawable);
        // Connects the indicator to the pager so that page changes move the selected tab.
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a late response from reaching setupPages after the views are gone.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }


    private void loadWallets() {
        // Without a network, only a toast is shown. No request is made, so no pages or tab strip
        // are built.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
        } else {
            subscription = ApiClient.getRetrofit(getActivity().getApplicationContext())
                    .create(ApiService.class)
                    .getWallet("api/wallets")
                    .compose(this.<HttpResult<WalletInfo>>getRxTransformer())
                    .subscribe(new Subscriber<HttpResult<WalletInfo>>() {
                        @Override
                        public void onNext(HttpResult<WalletInfo> result) {
                            handleResult(result);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable err) {
                            // On failure, only a toast is shown; the pager stays without an
                            // adapter.
                            ToastUtils.showToast(getActivity(), "获取图片列表失败");
                        }

                        public void handleResult(HttpResult<WalletInfo> result) {
                            // A null result is ignored. Otherwise the wallet list and the show
                            // flag go straight to setupPages.
                            if (result != null) {
                                WalletInfo walletInfo = result.getData();
                                List<WalletInfo.WalletBean> wallet = walletInfo.getWallet();
                                setupPages(wallet, walletInfo.getShow_tb_code());
                            }
                        }
                    });
        }
    }


}
