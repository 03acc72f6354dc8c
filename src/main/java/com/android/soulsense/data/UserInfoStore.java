/*
 * Static helpers that insert, update and look up UserInfo rows by user id through the shared
 * greenDAO session from DaoManager.
 */
package com.android.soulsense.data;

import android.content.Context;

import com.android.soulsense.dao.UserInfoDao;
import com.android.soulsense.modle.UserInfo;

/**
 * description:个人资料数据存储
 */

public class UserInfoStore {

    /**
     * 插入
     * @param context
     * @param userInfo
     */
    public static void insert(Context context, UserInfo userInfo){
        // insertOrReplace overwrites an existing row with the same key instead of failing.
        DaoManager.getUserInfoDao(context).getUserInfoDao().insertOrReplace(userInfo);
    }

    /**
     * 更新
     * @param context
     * @param userInfo
     */
    public static void update(Context context, UserInfo userInfo){
        DaoManager.getUserInfoDao(context).getUserInfoDao().update(userInfo);
    }

    /**
     * 按条件查询
     * @param context
     * @param userId
     * @return
     */
    public static UserInfo queryByUserId(Context context, String userId){
        // unique returns null when no row matches the id and throws if several do.
        return DaoManager.getUserInfoDao(context).getUserInfoDao().queryBuilder()
                .where(UserInfoDao.Properties.UserId.eq(userId))
                .unique();
    }
}
