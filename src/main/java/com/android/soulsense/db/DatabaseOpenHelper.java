package com.android.soulsense.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.soulsense.dao.UserInfoDao;
import com.android.soulsense.dao.UserInfoDaoMaster;

import org.greenrobot.greendao.database.Database;

public class DatabaseOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        // The superclass receives schema version 2. The three-argument onUpgrade only migrates when the
        // stored version is lower than the new one.
        super(context, name, 2);
    }
    /**
     * 创建数据库时调用
     * @param db
     */
    @Override
    public void onCreate(Database db) {
        Log.e("version","onCreate");
        UserInfoDaoMaster.createAllTables(db,false);
    }
    /**
     * 升级数据库的方法
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("version", oldVersion + "---先前和更新之后的版本---" + newVersion);
        if (oldVersion < newVersion) {
            Log.i("version", oldVersion + "---先前和更新之后的版本---" + newVersion);

            // UserInfoDao is the only class migrated here, so any new DAO has to be added to this
            // call as well.
            MigrationHelper.getInstance().migrate(db, UserInfoDao.class);

        }
    }

}
