/*
 * Opens the waiting room for battle 7004, fetched from the server as the signed-in user, and
 * checks that it hands over to the play screen and finishes itself. The play screen shows the
 * battle's title and both sides, reports that play began and shows the elapsed time, and its back
 * button closes it.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.modle.BattleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A started show battle (page_type 1): the waiting room opens the play screen, which plays the mixed stream. */
@RunWith(RobolectricTestRunner.class)
public class BattlePlayTest extends AccountTestSupport {

    @Test
    public void startedShowOpensThePlayScreen() throws Exception {
        signIn("1001");
        BattlePrepareActivity prepare = launch(BattlePrepareActivity.class,
                BattlePrepareTest.prepareIntent(app, BattlePrepareTest.battleJson(server.url(), "7004", prefs.getWxAccessToken())));
        // waitForStarted returns the intent the waiting room started; follow builds that screen
        // from the intent.
        BattlePlayActivity play = follow(waitForStarted(prepare), BattlePlayActivity.class);
        assertTrue(prepare.isFinishing());
        assertEquals("7004", ((BattleInfo) play.getIntent().getSerializableExtra("battle_info")).getB_id());

        assertEquals("表演赛 直播", ((TextView) play.findViewById(R.id.tv_battle_play_title)).getText().toString());
        assertEquals("小红", ((TextView) play.findViewById(R.id.tv_battle_play_left)).getText().toString());
        assertEquals("阿杰", ((TextView) play.findViewById(R.id.tv_battle_play_right)).getText().toString());
        // the live player stand-in plays nothing but reports that play began
        waitForText(play, R.id.tv_battle_play_state, play.getString(R.string.battle_play_live));
        String elapsed = ((TextView) play.findViewById(R.id.tv_battle_play_time)).getText().toString();
        // the seed started it a minute before the server came up
        assertTrue(elapsed, elapsed.matches("已开始 0[1-4]:[0-5]\\d"));

        tap(play, R.id.iv_battle_play_back);
        assertTrue(play.isFinishing());
    }

    /**
     * Polls until the view with this id shows exactly the given text.
     */
    private void waitForText(final BattlePlayActivity play, final int id, final String text) throws Exception {
        waitUntil(text, () -> text.equals(((TextView) play.findViewById(id)).getText().toString()));
    }
}
