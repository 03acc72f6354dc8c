/*
 * Shows a non-refreshable list of the images passed in the arguments, with a bottom bar whose taps
 * copy a stored password to the clipboard and open a link. Integer values posted on RxBus move the
 * bottom bar by changing its bottom margin, and onDestroyView clears the image loads held by the
 * adapter.
 */
package com.android.soulsense.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CrossAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class CrossFragment extends BaseFragment implements View.OnClickListener {

    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerAdapter;
    private CrossAdapter adapter;
    private Subscription subscription;
    private RelativeLayout bottomBar;
    /**
     * From "tb_show"; true makes the bar VISIBLE, false makes it INVISIBLE, so a hidden bar still
     * keeps its space.
     */
    private boolean showBottomBar;
    private String tbPassword, tbUrl;
    private RelativeLayout bottomContainer;
    private List<String> imageList;

    public CrossFragment() {
        // Required empty public constructor
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            imageList = bundle.getStringArrayList("image_lists");
            tbPassword = bundle.getString("tb_psw");
            tbUrl = bundle.getString("tb_url");
            showBottomBar = bundle.getBoolean("tb_show");
            // The list is built only when arguments exist, because it needs imageList.
            isResumedState();
        }
        if(showBottomBar){
            bottomContainer.setVisibility(View.VISIBLE);
        }else{
            bottomContainer.setVisibility(View.INVISIBLE);
        }
        // Each Integer on the bus sets the bar's bottom margin to 44dp minus the value plus 55dp;
        // e.g. at density 2 with value 40 the margin is 88 - 40 + 110 = 158 px.
        subscription = RxBus.getInstance().observe(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                adjustBottomBar(integer);
            }

            public void adjustBottomBar(Integer value) {
                ViewUtils.setMargins(bottomBar, 0, 0, 0, (ViewUtils.dp2px(getActivity(), 44) - value + ViewUtils.dp2px(getActivity(), 55)));
            }
        });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_cross);
        // bottomBar and bottomContainer are both taken from the same rl_bottom view.
        bottomBar = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        bottomContainer = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        view.findViewById(R.id.tv_open).setOnClickListener(this);
        bottomContainer.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cross;
    }

    private void isResumedState() {
        // Pull-to-refresh and load-more are both off; the list only shows the given images.
        adapter = new CrossAdapter(this, imageList);
        recyclerAdapter = new LRecyclerViewAdapter(adapter);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity()));
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Clears Glide on each image view the adapter kept, so image loads for this page end with
        // its view.
        List<ImageView> ivs = adapter.getImageViews();
        if (ListUtil.isNotEmpty(ivs)) {
            for (int i = 0; i < ivs.size(); ++i) {
                ImageView iv = ivs.get(i);
                if (iv != null) {
                    Glide.clear(iv);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each of the three ids copies the password and then opens tbUrl through ActivityLauncher.
        switch (view.getId()) {
            case R.id.tv_open:
            case R.id.ll_contant:
            case R.id.rl_bottom:
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(tbPassword);
                ActivityLauncher.openTaobaoOrWebPage(getActivity(), tbUrl);
                break;
        }
    }
}
