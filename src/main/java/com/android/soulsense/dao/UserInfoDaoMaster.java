/*
 * Sets up the greenDAO schema, which holds only the UserInfoDao table. The static helpers create
 * or drop that table, and the constructor registers the DAO class so that each session made here
 * gets a config for it.
 */
package com.android.soulsense.dao;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class UserInfoDaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {
    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists){
        UserInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists){
        UserInfoDao.dropTable(db, ifExists);
    }

    public UserInfoDaoMaster(org.greenrobot.greendao.database.Database db){
        // Passes 2 to the base class as the schema version, then registers the single DAO in
        // daoConfigMap, which each newSession call passes on.
        super(db , 2);
        registerDaoClass(UserInfoDao.class);
    }

    public UserInfoDaoSession newSession(){
        // The default session uses a session-scoped identity cache, so repeated loads of the same
        // key can return the same entity object.
        return new UserInfoDaoSession(db , IdentityScopeType.Session , daoConfigMap);
    }

    public UserInfoDaoSession newSession(IdentityScopeType type){
        return new UserInfoDaoSession(db , type , daoConfigMap);
    }
}
