package com.android.soulsense.dao;

import org.greenrobot.a.b.d;

public class UserInfoDaoMaster extends org.greenrobot.a.b_2 {
    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(org.greenrobot.a.a.a_2 db, boolean ifNotExists){
        UserInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.a.a.a_2 db, boolean ifExists){
        UserInfoDao.dropTable(db, ifExists);
    }

    public UserInfoDaoMaster(org.greenrobot.a.a.a_2 db){
        super(db , 2);
        a(UserInfoDao.class);
    }

    public UserInfoDaoSession newSession(){
        return new UserInfoDaoSession(a , d.Session , c);
    }
}
