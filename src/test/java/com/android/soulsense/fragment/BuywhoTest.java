package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Discover tab, Buywho page: the photos of the backend's buy entry. */
@RunWith(RobolectricTestRunner.class)
public class BuywhoTest extends DiscoverTestSupport {

    @Test
    public void buywhoPageShowsThePhotos() throws Exception {
        HomeActivity[] home = new HomeActivity[1];
        EnlightenmentFragment discover = openDiscover(home);
        textIn(discover.getView().findViewById(R.id.magic_indicator), "Buywho").performClick();
        idle();
        final View view = page(discover, BuywhoFragment.class).getView();
        final RecyclerView photos = view.findViewById(R.id.rv_cross);
        waitUntil("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(photos);
                return count(photos, R.id.iv_bg) > 0;
            }
        });
        assertEquals(1, count(photos, R.id.iv_bg));
    }
}
