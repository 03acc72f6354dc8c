/*
 * Tests the Article page of the Discover tab with the DiscoverTestSupport helpers. openDiscover
 * and page reach the list, waitForText and textIn find rows by text, and reseed rewrites the
 * server seed before launch. The first test clicks an article row, checks the X5WebActivity
 * intent's extras, and waits for the server to record a view. The second adds twelve articles to
 * check that only ten show at first and that scrolling to the end fetches the rest.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.X5WebActivity;
import com.android.soulsense.modle.ArticleInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Discover tab, Article page: the list with its banner, paging, and opening an article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest extends DiscoverTestSupport {

    @Test
    public void articleListOpensAnArticle() throws Exception {
        // openDiscover receives this one-slot array and the test then reads the HomeActivity from
        // home[0].
        HomeActivity[] home = new HomeActivity[1];
        ArticleFragment articles = page(openDiscover(home), ArticleFragment.class);
        RecyclerView list = articles.getView().findViewById(R.id.rv_card);
        RecyclerView.ViewHolder row = list.findContainingViewHolder(waitForText(list, "从押韵开始学说唱"));
        // the banner row comes first; type 1 articles (9002) are not listed
        assertNotNull(list.findViewById(R.id.iv_banner));
        assertNull(textIn(list, "光线与构图"));

        row.itemView.performClick();
        Intent next = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(X5WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url() + "article/9001", next.getStringExtra("url"));
        assertEquals(2, next.getIntExtra("from", 0));
        assertEquals("9001", ((ArticleInfo) next.getSerializableExtra("article_info")).getArticle_id());
        // The view count reaches the server asynchronously, so the test polls the stats until 9001
        // appears.
        waitUntil("the view counted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.state().getAsJsonArray("stats").toString().contains("9001");
            }
        });
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        reseed(new SeedEdit() {
            @Override
            public void apply(JsonObject seed) {
                JsonArray rows = seed.getAsJsonArray("articles");
                // Copy i gets id 9100+i, content "第i篇" and a _ts one ms later than copy i-1, so
                // copy 11 is the newest. The first page of ten holds copies 11 down to 2, and
                // copies 1 and 0 come only with the next page.
                for (int i = 0; i < 12; i++) {
                    JsonObject a = rows.get(0).getAsJsonObject().deepCopy();
                    a.addProperty("article_id", String.valueOf(9100 + i));
                    a.addProperty("content", "第" + i + "篇");
                    a.addProperty("_ts", 1765000100000L + i);
                    rows.add(a);
                }
            }
        });
        HomeActivity[] home = new HomeActivity[1];
        ArticleFragment articles = page(openDiscover(home), ArticleFragment.class);
        final RecyclerView list = articles.getView().findViewById(R.id.rv_card);
        waitForText(list, "第11篇");
        // the newest ten come first; the seed's own article is on the second page
        assertNull(textIn(list, "从押韵开始学说唱"));
        waitUntil("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each attempt scrolls 2000 px and lays out again, so the end of the list is
                // reached and the next page is fetched.
                list.scrollBy(0, 2000);
                layout(list);
                return textIn(list, "从押韵开始学说唱") != null;
            }
        });
        assertNotNull(textIn(list, "第0篇"));
    }
}
