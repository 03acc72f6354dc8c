/*
 * Static helpers that check whether a scrollable view is at its top, scroll it there, and search a
 * view tree for a view of an exact class.
 */
package com.android.soulsense.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

public class ViewScrollUtil {
    public static boolean isAtTop(View view) {
        // Any view type not listed below counts as being at the top.
        boolean isAtTop = true;
        if (view instanceof ListView) {
            // True once item 0 is the first visible position, even when it is partly scrolled off.
            isAtTop = ((ListView) view).getFirstVisiblePosition() == 0;
        } else if (view instanceof RecyclerView) {
            // The -1 asks about scrolling up; a view that cannot scroll up is at the top.
            isAtTop = !((RecyclerView) view).canScrollVertically(-1);
        } else if (view instanceof ScrollView) {
            isAtTop = ((ScrollView) view).getScrollY() == 0;
        } else if (view instanceof DSRefView) {
            isAtTop = ((DSRefView) view).isScrollToTopHidden();
        }
        return isAtTop;
    }

    public static void scrollToTop(View view) {
        // A ScrollView scrolls smoothly and a ListView jumps to item 0; other types are left
        // unchanged.
        if (view instanceof ScrollView) {
            ((ScrollView) view).smoothScrollTo(0, 0);
        } else if (view instanceof ListView) {
            ((ListView) view).setSelection(0);
        }
    }


    public static <T> T findViewOfType(View view, Class<T> classType) {
        // This is an exact class comparison, so subclasses of classType do not match.
        if (view.getClass() == classType) {
            return (T) view;
        }

        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            // Searches depth-first in child order. The first match wins, and null means none was
            // found.
            for (int i = 0; i < vg.getChildCount(); i++) {
                final T viewOfType = findViewOfType(vg.getChildAt(i), classType);
                if (viewOfType != null) {
                    return viewOfType;
                }
            }
        }
        return null;
    }
}
