package com.android.soulsense.dao;

import com.android.soulsense.modle.UserInfo;

import java.util.Map;

import org.greenrobot.a.b.d;
import org.greenrobot.a.c_2;

public class UserInfoDaoSession extends c_2 {
    private final UserInfoDao userInfoDao;
    private final org.greenrobot.a.c.a_2 identityScope;

    public UserInfoDaoSession(org.greenrobot.a.a.a_2 db, d type,
                              Map<Class<? extends org.greenrobot.a.a_2<?, ?>>,
                                      org.greenrobot.a.c.a_2> map) {
        super(db);
        identityScope = map.get(UserInfoDao.class).a();
        identityScope.a(type);
        userInfoDao = new UserInfoDao(identityScope, this);
        a(UserInfo.class, userInfoDao);
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }
}
