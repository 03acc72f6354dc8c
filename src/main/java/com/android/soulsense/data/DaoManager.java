package com.android.soulsense.data;

import android.content.Context;

import com.android.soulsense.dao.UserInfoDaoMaster;
import com.android.soulsense.dao.UserInfoDaoSession;
import com.android.soulsense.db.DatabaseOpenHelper;

/**
 * description:数据库管理类
 */

public class DaoManager {

    private static UserInfoDaoMaster daoSession;

    private static UserInfoDaoSession userInfoDao;

    /**
     * Builds one master over "soulsense.db" on first call. The second null check
     * inside the lock stops two racing threads from each opening the database.
     */
    public static UserInfoDaoMaster getDaoSession(Context context) {
        if (daoSession == null) {
            synchronized (DaoManager.class) {
                if (daoSession == null) {
                    // 拿到数据库，调用的是SQLiteOepnHelper的子类的方法
                    DatabaseOpenHelper helper = new DatabaseOpenHelper(context, "soulsense.db", null);
                    // 管理数据库的
                    daoSession = new UserInfoDaoMaster(helper.getWritableDb());
                }
            }
        }
        return daoSession;
    }

    /**
     * Gives one shared session for the whole process, made from the master on first call. Later
     * calls do not use the context passed in.
     */
    public static UserInfoDaoSession getUserInfoDao(Context context) {
        if (userInfoDao == null) {
            synchronized (DaoManager.class) {
                if (userInfoDao == null) {
                    userInfoDao = getDaoSession(context).newSession();
                }
            }
        }
        return userInfoDao;
    }
}
