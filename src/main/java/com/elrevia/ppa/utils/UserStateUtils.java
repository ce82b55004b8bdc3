/*
 * Derives login and data state from values stored through PrefsUtils. The login check reads the
 * token. The sync check reads two Boolean flags. The cycle-data check reads per-user cycle and
 * period lengths under keys suffixed with the uid.
 */
package com.elrevia.ppa.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * 用户状态种类工具
 */
public class UserStateUtils {

    /**
     * 是否需要从服务器获取数据
     */
    public static boolean needsServerSync(Context context) {
        // Missing flags read as false, so a sync is needed unless both flags have been stored as
        // true.
        Boolean no_need_get_server_data = PrefsUtils.getValue(context, Boolean.class, "no_need_get_server_data");
        Boolean local_has_not_new_data = PrefsUtils.getValue(context, Boolean.class, "local_has_not_new_data");

        return !(no_need_get_server_data && local_has_not_new_data);
    }

    /**
     * 是否是登录状态
     */
    public static boolean isLoggedIn(Context context) {
        String token = PrefsUtils.getValue(context, String.class, "token");
        // Logged in means a non-empty stored token. A missing token reads as null and counts as
        // logged out.
        return !TextUtils.isEmpty(token);
    }

    /**
     * 是否已有周期数据
     */
    public static boolean hasCycleData(Context context) {
        long uid = PrefsUtils.getValue(context, Long.class, "uid");
        // With no uid (-1) the plain keys are used; uid 42 gives "total_day_42" and
        // "period_day_42".
        String total_day_key = uid == -1 ? "total_day" : "total_day_" + uid;
        int totalDay = PrefsUtils.getValue(context, Integer.class, total_day_key);
        String period_day_key = uid == -1 ? "period_day" : "period_day_" + uid;
        int periodDay = PrefsUtils.getValue(context, Integer.class, period_day_key);
        // Missing lengths read as -1, so either one being absent gives false.
        return totalDay > 0 && periodDay > 0;
    }
}
