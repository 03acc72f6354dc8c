/*
 * Tests UserInfoStore against the soulsense.db file it writes; stored reads rows back with raw
 * SQL. Both tests first clear DaoManager's static daoSession and userInfoDao fields by reflection,
 * so the store reopens the database in this test's data folder. One test covers insert, query and
 * update; the other builds a version 1 USER_INFO table without IS_PROMPT and checks that a query
 * through the store still returns the old row.
 */
package com.android.soulsense.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.soulsense.modle.UserInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoStoreTest {
    private static String stored(Context context, String column, String userId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("soulsense.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Returns "<value>/<count>", for example "小明/1", so one assertion checks both the column
        // and that the id occurs once. COUNT(*) always yields one row, so a missing id gives
        // "null/0".
        Cursor cursor = db.rawQuery("SELECT " + column + ", COUNT(*) FROM USER_INFO WHERE USER_ID = ?", new String[]{userId});
        try {
            cursor.moveToFirst();
            return cursor.getString(0) + "/" + cursor.getInt(1);
        } finally {
            cursor.close();
            db.close();
        }
    }

    @Test
    public void insertQueryAndUpdateGoThroughTheUserDatabase() throws Exception {
        // The session is kept for the process; earlier tests may have opened it in their own data folder.
        for (String name : new String[]{"daoSession", "userInfoDao"}) {
            Field field = DaoManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.setUser_id("42");
        user.setNickname("小明");
        user.setSex(2);
        UserInfoStore.insert(context, user);
        // A second insert of the same user must not add a row: the count stays 1.
        UserInfoStore.insert(context, user);
        assertEquals("小明/1", stored(context, "NICKNAME", "42"));

        UserInfo found = UserInfoStore.queryByUserId(context, "42");
        assertEquals(2, found.getSex());
        found.setNickname("小红");
        UserInfoStore.update(context, found);
        assertEquals("小红/1", stored(context, "NICKNAME", "42"));
        // An id with no row yields null.
        assertNull(UserInfoStore.queryByUserId(context, "43"));
    }

    @Test
    public void aUserDatabaseOfSchema1IsMigrated() throws Exception {
        for (String name : new String[]{"daoSession", "userInfoDao"}) {
            Field field = DaoManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first means openOrCreateDatabase builds the old schema from nothing.
        context.deleteDatabase("soulsense.db");
        // USER_INFO as schema 1 made it: without IS_PROMPT
        SQLiteDatabase old = context.openOrCreateDatabase("soulsense.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE \"USER_INFO\" (\"USER_ID\" TEXT PRIMARY KEY NOT NULL ,\"NICKNAME\" TEXT,\"SEX\" INTEGER NOT NULL ,"
                + "\"DESC\" TEXT,\"BIRTHDAY\" TEXT,\"MSG_CNT\" TEXT,\"FLW_CNT\" TEXT,\"FAN_CNT\" TEXT,\"BLOCK\" INTEGER NOT NULL ,"
                + "\"AVATAR_LARGE\" TEXT,\"AVATAR_MEDIUM\" TEXT,\"AVATAR_SMALL\" TEXT,\"VIP\" INTEGER NOT NULL ,"
                + "\"SHIELD\" INTEGER NOT NULL ,\"ISFLW\" INTEGER NOT NULL ,\"HEADIMGURL\" TEXT);");
        old.execSQL("INSERT INTO USER_INFO (USER_ID, NICKNAME, SEX, BLOCK, VIP, SHIELD, ISFLW) VALUES (?, ?, ?, 0, 0, 0, 0)",
                new Object[]{"42", "小明", 2});
        // user_version 1 is what the store's open path compares against its schema, so opening it
        // must run the upgrade.
        old.setVersion(1);
        old.close();

        // The first access through the store opens and upgrades the file.
        UserInfo found = UserInfoStore.queryByUserId(context, "42");
        assertEquals("小明", found.getNickname());
        assertEquals(2, found.getSex());
    }
}
