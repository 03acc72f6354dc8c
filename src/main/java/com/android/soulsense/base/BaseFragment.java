/*
 * Base fragment that inflates its layout, runs initViews and then initData, and tracks whether it
 * is really on screen. It counts as visible only when resumed, its user-visible hint is set and it
 * is not hidden. onResume, onPause, setUserVisibleHint and onHiddenChanged each feed
 * checkLazyLoad, and the last two also pass the change down to child BaseFragments. checkLazyLoad
 * reports each transition once, through onFragmentVisible and onFragmentInvisible, which record
 * page start and end with MobclickAgent.
 */
package com.android.soulsense.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;

import com.android.soulsense.custom.ScrollChecker;
import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Description:Fragment基类
 */
public abstract class BaseFragment extends Fragment implements ScrollChecker.ScrollTargetProvider {
    protected View rootView;
    // 当前Fragment对用户可见
    private boolean isDataLoaded = false;
    // 当前Fragment是否不可见（用于setUserVisibleHint和onHiddenChanged同步状态）
    private boolean isHidden = false;
    // 是否为第一次显示
    private boolean isFirstShow = true;
    // 是否onResume状态
    private boolean isResumed = false;
    // 当前视图是否销毁
    private boolean isViewDestroyed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against the container without attaching, so the root's layout_* attributes apply.
        // initViews and initData run again every time the view is recreated.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(rootView);
        initData();
        return rootView;
    }

    /**
     * Same IO-to-main-thread transformer as the activity's.
     */
    public <T> Observable.Transformer<T, T> getRxTransformer() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> tObservable) {
                return tObservable.subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    protected abstract void initViews(View rootView);
    protected  abstract  void initData();
    protected  abstract int getLayoutId();

    /**
     * No scroll target by default; a subclass with a scrollable view returns it.
     */
    @Override
    public View getScrollView() {
        return null;
    }

    public void onDoubleClick(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化状态
        isDataLoaded = false;
        isHidden = false;
        isFirstShow = true;
        isViewDestroyed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isResumed is set before checkLazyLoad because isVisibleToUser reads it.
        isResumed = true;
        checkLazyLoad(true); // 确保从后台返回时正确触发
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        checkLazyLoad(false); // 确保退到后台时正确回调
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only onCreate resets this flag, so once the first view is torn down it stays true, and
        // onFragmentVisible can tell that the view was rebuilt.
        isViewDestroyed = true;
        // Half a second after the view goes away, Glide's memory cache is cleared and a garbage
        // collection is requested. Any exception raised there is ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.get(getActivity()).clearMemory();
                    System.gc();
                } catch (Exception e) {
                }
            } }, 500);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super runs first, so getUserVisibleHint already returns the new value when checkLazyLoad
        // tests it.
        super.setUserVisibleHint(isVisibleToUser);

            setChildrenVisible(isVisibleToUser);

    }

    private void setChildrenVisible(boolean isVisibleToUser) {
        // 通知自身
        checkLazyLoad(isVisibleToUser);
        // 通知子Fragment
        if (isAdded()) {
            // Only BaseFragment children are notified. Each repeats the same step for its own
            // children, so the change reaches every nested BaseFragment level.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).setChildrenVisible(isVisibleToUser);
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 显隐状态改变时递归通知子Fragment
            dispatchHidden(hidden);

    }

    public void dispatchHidden(boolean hidden) {
        // 更新当前状态
        isHidden = hidden;
        // 根据状态分发可见性事件
        checkLazyLoad(!hidden);
        // 处理子Fragment
        if (isAdded()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).dispatchHidden(hidden);
                    }
                }
            }
        }
    }

    private void checkLazyLoad(boolean shouldBeVisible) {
        // isDataLoaded records whether the fragment was last reported visible. For example, a
        // fragment resumed with its hint set and not hidden gets onFragmentVisible(true, false) on
        // the first call. A later onPause, with isResumed now false, gives onFragmentInvisible.
        // Repeated events in the same direction do nothing.
        if (isDataLoaded) {
            // 已处于可见状态 → 判断是否需要不可见
            if (!shouldBeVisible && !isVisibleToUser()) {
                onFragmentInvisible();
                isDataLoaded = false;
            }
        } else {
            // 处于不可见状态 → 判断是否需要可见
            if (shouldBeVisible && isVisibleToUser()) {
                onFragmentVisible(isFirstShow, isViewDestroyed);
                isDataLoaded = true;
                isFirstShow = false;
            }
        }
    }

    public boolean isVisibleToUser() {
        return isResumedState() && getUserVisibleHint() && !isHidden;
    }

    private boolean isResumedState() {
        return isResumed;
    }

    // 可见性回调方法
    protected void onFragmentVisible(boolean isFirstShow, boolean isViewDestroyed) {
        // Subclasses overriding these hooks should call super to keep page start and end paired.
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    protected void onFragmentInvisible() {
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    /**
     * Back-press hook for the host activity: returns true when the fragment has handled the press
     * (default false).
     */
    public boolean handleBackPressed() {
        return false;
    }
}
