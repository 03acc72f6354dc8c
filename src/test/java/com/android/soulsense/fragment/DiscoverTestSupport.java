package com.android.soulsense.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.AccountTestSupport;
import com.android.soulsense.activity.HomeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Helpers of the Discover tab tests: the tab's pages, rows of their lists, a seed with extra rows. */
public abstract class DiscoverTestSupport extends AccountTestSupport {

    /** Signs in as 1001, starts the home screen and opens the Discover tab. */
    protected EnlightenmentFragment openDiscover(HomeActivity[] home) {
        signIn("1001");
        home[0] = launch(HomeActivity.class);
        tap(home[0], R.id.rb_enlightenment);
        Fragment tab = home[0].getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_enlightenment));
        assertTrue(tab instanceof EnlightenmentFragment);
        return (EnlightenmentFragment) tab;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Lays the list out so that its rows exist as views. */
    protected static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        idle();
    }

    /** The text view in the list showing the text (after a layout), or null. */
    public static TextView textIn(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textIn(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many views with the id the (laid out) view tree holds. */
    protected static int count(View root, int id) {
        int n = root.getId() == id ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                n += count(((ViewGroup) root).getChildAt(i), id);
            }
        }
        return n;
    }

    /** Waits until the list shows the text and returns its view. */
    protected static TextView waitForText(final RecyclerView list, final String text) throws Exception {
        final TextView[] found = new TextView[1];
        waitUntil("\"" + text + "\" in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(list);
                found[0] = textIn(list, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The row (item view of the list) that holds the view. */
    protected static View rowOf(RecyclerView list, View inside) {
        View row = list.findContainingItemView(inside);
        assertNotNull(row);
        return row;
    }

    /** Restarts the backend on a copy of the seed with the rows the edit adds. */
    protected void reseed(SeedEdit edit) throws Exception {
        File seed = new File("stubs/server/seed.json");
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.apply(json);
        File copy = File.createTempFile("seed", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = BackendServer.start(0, copy);
        prefs.setHost(server.url());
        resetApiClient();
    }

    protected interface SeedEdit {
        void apply(JsonObject seed);
    }
}
