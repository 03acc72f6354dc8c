/*
 * Maps an integer key to a BaseFragment: the bottom-tab radio-button ids and the small integers 1
 * to 16 each select a fragment class, and each call builds a fresh instance for any listed key.
 */
package com.android.soulsense.fragment;

import android.util.SparseArray;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseFragment;

public class FragmentFactory {
    /**
     * Static, so it is shared by every caller for the life of the process, and keyed by the same
     * integers that create accepts.
     */
    private static SparseArray<BaseFragment> fragmentCache = new SparseArray<>(5);

    public static BaseFragment create(int position) {
        // The looked-up entry is returned only when position matches no case, because every listed
        // case overwrites it with a new instance. For an unknown key with no cache entry the
        // result is null.
        BaseFragment fragment = fragmentCache.get(position);
        switch (position) {
            case R.id.rb_sanctum:
                fragment = new SanctumFragment();
                break;
            case R.id.rb_fetishism:
                fragment = new YoFragment();
                break;
            case R.id.rb_mine:
                fragment = new MineFragment();
                break;
            case R.id.rb_enlightenment:
                fragment = new EnlightenmentFragment();
                break;
            case 1:
                fragment = new AllCardFragment();
                break;
            case 2:
                fragment = new MyConcernFragment();
                break;
            case 3:
                fragment = new ArticleFragment();
                break;
            case 4:
                fragment = new MusicFragment();
                break;
            case 5:
                fragment = new CoolAndSexyFragment();
                break;
            // Keys 5 and 6 yield the same fragment class, as do keys 8, 9 and 10 below.
            case 6:
                fragment = new CoolAndSexyFragment();
                break;
            case 7:
                fragment = new CommentFragment();
                break;
            case 8:
            case 9:
            case 10:
                fragment = new CrossFragment();
                break;
            case 11:
                fragment = new MessageFragment();
                break;
            case 12:
                fragment = new NotifFragment();
                break;
            case 13:
                fragment = new BattleFragment();
                break;
            case 14:
                fragment = new PostImageFragment();
                break;
            case 15:
                fragment = new PostVoiceFragment();
                break;
            case 16:
                fragment = new BuywhoFragment();
                break;
            default:
                break;
        }
        return fragment;
    }
}
