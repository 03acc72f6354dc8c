/*
 * Groups a database handle and one UserInfoDao that shares this session's identity scope.
 * UserInfoDaoMaster.newSession builds it from the master's DAO config map, and callers then get
 * the DAO through getUserInfoDao.
 */
package com.android.soulsense.dao;

import com.android.soulsense.modle.UserInfo;

import java.util.Map;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.AbstractDaoSession;

public class UserInfoDaoSession extends AbstractDaoSession {
    private final UserInfoDao userInfoDao;
    private final org.greenrobot.greendao.internal.DaoConfig identityScope;

    public UserInfoDaoSession(org.greenrobot.greendao.database.Database db, IdentityScopeType type,
                              Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>,
                                      org.greenrobot.greendao.internal.DaoConfig> map) {
        super(db);
        // Clones the master's config so that the identity scope set up next belongs to this
        // session only, and the shared entry in the map is not changed.
        identityScope = map.get(UserInfoDao.class).clone();
        identityScope.initIdentityScope(type);
        userInfoDao = new UserInfoDao(identityScope, this);
        // Registers the DAO so that the session's generic entity methods send UserInfo objects to
        // this DAO.
        registerDao(UserInfo.class, userInfoDao);
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }
}
