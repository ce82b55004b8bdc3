/*
 * Builds and sends the login, account and period-sync requests and turns their answers into app
 * values. Each public method builds form parameters through BaseAPI.getParams, which adds the
 * stored login fields, and posts them to one URL under a caller-chosen id. BaseAPI decodes the
 * answer and calls parseData, which switches on that id. parseData writes the login fields, sync
 * timestamp and cycle settings to PrefsUtils, and the payload builders read those same keys
 * suffixed with the stored uid, so the uid saved by a login decides which keys later sync calls
 * use.
 */
package com.elrevia.ppa.net;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elrevia.ppa.AppConfig;
import com.elrevia.ppa.PhysiologyApplication;
import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.data.VersionInfo;
import com.elrevia.ppa.domain.ResponseInfo;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.utils.LogUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AccountAPI extends BaseAPI {

    /**
     * Each URL is concatenated once when an instance is created, so a later change to
     * AppConfig.getApiUrl() reaches only instances created afterwards.
     */
    private final String URL_LOGIN = AppConfig.getApiUrl() + "/login/app";
    private final String URL_GET_AUTH_CODE = AppConfig.getApiUrl() + "/login/sms";
    private final String URL_DATA_SYNC = AppConfig.getApiUrl() + "/app/monthlies/datasync";
    private final String URL_GET_TIPS = AppConfig.getApiUrl() + "/tip/all";
    private final String URL_GET_IMAGE_TOKEN = AppConfig.getApiUrl() + "/upload/image_token";
    private final String URL_UPDATE_USERINFO = AppConfig.getApiUrl() + "/user/update";
    private final String URL_GET_VERSION = AppConfig.getApiUrl() + "/sys/android";
    private final String URL_DO_REPORT = AppConfig.getApiUrl() + "/feedback/add";
    private final String URL_LOGOUT = AppConfig.getApiUrl() + "/login/logout";
    private final String URL_REMIND = AppConfig.getApiUrl() + "/user/remind";

    /**
     * The callback may be null; BaseAPI then drops both successful and failed answers until
     * setAPICallback supplies one.
     */
    public <T> AccountAPI(Context context, APICallback<T> callback) {
        super(context, callback);
    }

    public <T> AccountAPI(Context context) {
        this(context, null);
    }

    /**
     * 登录
     */
    public void login(int apiId, String phone, String authCode) {
        // A null or empty phone or code is left out of the form, because getParams skips empty
        // values.
        HashMap<String, String> params = getParams(
                new String[]{"phone", "code"},
                new String[]{phone, authCode});
        requestData(apiId, null, URL_LOGIN, params);
    }


    /**
     * 修改月经天数
     */
    public void editPeriod(int apiId) {
        // Sends only the cycle settings with sendMark 0 and no diary list. The text "0" is not
        // empty, so getParams keeps it.
        HashMap<String, String> params =
                getParams(new String[]{"dataStr", "sendMark"},
                        new String[]{buildMonthliesJson(), String.valueOf(0)});
        requestData(apiId, null, URL_DATA_SYNC, params);
    }

    /**
     * 获取月经周期信息(时间戳、周期用到)
     */
    private String buildMonthliesJson() {
        // Reads the four cycle values under keys suffixed with the stored uid; for example, uid 42
        // reads total_day_42, period_day_42, pms_day_42 and timestamp_42, which are the keys
        // parsePeriodDays writes.
        long uid = PrefsUtils.getValue(context, Long.class, "uid");
        int cycleDays = PrefsUtils.getValue(context, Integer.class, "total_day_" + uid);
        int monthlyDays = PrefsUtils.getValue(context, Integer.class, "period_day_" + uid);
        int pmsDays = PrefsUtils.getValue(context, Integer.class, "pms_day_" + uid);
        long timestamp = PrefsUtils.getValue(context, Long.class, "timestamp_" + uid);

        // The JSON is assembled by hand, and every value is a number, so none is quoted.
        StringBuilder data = new StringBuilder();
        data.append("{")
                .append("\"monthliesInfo\":{")
                .append("\"userId\":").append(String.valueOf(uid)).append(",")
                .append("\"cycleDays\":").append(String.valueOf(cycleDays)).append(",")
                .append("\"monthlyDays\":").append(String.valueOf(monthlyDays)).append(",")
                .append("\"pmsDays\":").append(String.valueOf(pmsDays)).append(",")
                .append("\"gmtApp\":").append(String.valueOf(timestamp))
                .append("}")
                .append("}");
        return data.toString();
    }

    /**
     * 获取Tips信息
     */
    public void getTips(int apiId) {
        // With null arrays, getParams returns only the common fields dvcType, uid, token and dvc.
        HashMap<String, String> params = getParams(null, null);
        requestData(apiId, null, URL_GET_TIPS, params);
    }

    /**
     * 同步数据
     */
    public void dataSync(int apiId, ArrayList<PeriodDay> periodDayList, int sendMark) {
        // Delegates with ignoreUid false, so the uid-suffixed preference keys are read.
        dataSync(apiId, periodDayList, sendMark, false);
    }

    /**
     * 同步数据
     *
     * @param ignoreUid 是否忽略uid
     */
    public void dataSync(int apiId, ArrayList<PeriodDay> periodDayList, int sendMark, boolean ignoreUid) {
        // With a null list the key slot itself is null, so getParams drops the dataStr pair. For
        // example, dataSync(id, null, 1) posts sendMark=1 and the common fields with no dataStr.
        HashMap<String, String> params =
                getParams(new String[]{periodDayList == null ? null : "dataStr", "sendMark"},
                        new String[]{periodDayList != null ? buildDataSyncJson(periodDayList, ignoreUid) : null, String.valueOf(sendMark)});
        // The list is also passed as the request body; parsePeriodDays falls back to
        // resp.returnData when an answer carries no content.
        requestData(apiId, periodDayList, URL_DATA_SYNC, params);
    }

    /**
     * 月经信息json
     * e.g.
     * {"monthliesInfo":{"userId":..,"cycleDays":..,"monthlyDays":..,"pmsDays":..,"gmtApp":..},
     * "monthliesDiaryList":[{"userId":..,"bloodLevel":..,"colicLevel":..,"sexType":..,"dateStr":"..","gmtApp":..}]}
     *
     * @param ignoreUid 是否忽略uid
     */
    private String buildDataSyncJson(ArrayList<PeriodDay> periodDayList, boolean ignoreUid) {
        long uid = PrefsUtils.getValue(context, Long.class, "uid");
        String suffix = "_" + uid;
        // With ignoreUid the cycle keys lose their suffix, so total_day is read instead of
        // total_day_42, while the JSON userId still uses the stored uid.
        if (ignoreUid) {
            suffix = "";
        }
        int cycleDays = PrefsUtils.getValue(context, Integer.class, "total_day" + suffix);
        int monthlyDays = PrefsUtils.getValue(context, Integer.class, "period_day" + suffix);
        int pmsDays = PrefsUtils.getValue(context, Integer.class, "pms_day" + suffix);
        long timestamp = PrefsUtils.getValue(context, Long.class, "timestamp" + suffix);
        LogUtils.logInfo("DataSync", "totalDay : " + cycleDays + "; periodDay : " + monthlyDays + "; pmsDay : " + pmsDays + "; timestamp : " + timestamp);
        StringBuilder data = new StringBuilder();
        data.append("{")
                .append("\"monthliesInfo\":{")
                .append("\"userId\":").append(String.valueOf(uid)).append(",")
                .append("\"cycleDays\":").append(String.valueOf(cycleDays)).append(",")
                .append("\"monthlyDays\":").append(String.valueOf(monthlyDays)).append(",")
                .append("\"pmsDays\":").append(String.valueOf(pmsDays)).append(",")
                .append("\"gmtApp\":").append(String.valueOf(timestamp))
                .append("},");
        // Every entry's userId is the stored uid, not the PeriodDay's own userId field.
        data.append("\"monthliesDiaryList\":[");
        final int size = periodDayList.size();
        for (int i = 0; i < size; i++) {
            PeriodDay period = periodDayList.get(i);
            data.append("{")
                    .append("\"userId\":").append(String.valueOf(uid)).append(",")
                    .append("\"bloodLevel\":").append(String.valueOf(period.getBloodLevel())).append(",")
                    .append("\"colicLevel\":").append(String.valueOf(period.getColicLevel())).append(",")
                    .append("\"sexType\":").append(String.valueOf(period.getSexType())).append(",")
                    .append("\"dateStr\":").append("\"").append(period.getDateStr()).append("\"").append(",")
                    .append("\"gmtApp\":").append(String.valueOf(period.getGmtApp()));
            // A comma follows every entry except the last, so three days give {..},{..},{..} and
            // an empty list gives "monthliesDiaryList":[].
            if (i < size - 1) {
                data.append("},");
            } else {
                data.append("}");
            }
        }
        // Closes the diary array and then the outer object opened before monthliesInfo.
        data.append("]}");
        LogUtils.logInfo("SyncData", "data -> " + data.toString());
        return data.toString();
    }

    /**
     * 获取验证码
     */
    public void getAuthCode(int apiId, String phone) {
        HashMap<String, String> params =
                getParams(new String[]{"phone"},
                        new String[]{phone});
        requestData(apiId, null, URL_GET_AUTH_CODE, params);
    }

    /**
     * 版本信息
     */
    public void getVersionInfo(int apiId) {
        // Uses an empty map instead of getParams, so dvcType, uid, token and dvc are not sent;
        // only the headers from BaseAPI go with the request.
        HashMap<String, String> params = new HashMap<>();
        requestData(apiId, null, URL_GET_VERSION, params);
    }

    /**
     * 获取image token
     */
    public void getImageToken(int apiId) {
        HashMap<String, String> params = getParams(null, null);
        requestData(apiId, null, URL_GET_IMAGE_TOKEN, params);
    }

    /**
     * 上传头像。The image token goes in the URL; the answer's content is the image URL.
     */
    public void uploadImage(int apiId, String token, File file) {
        // Uri.encode percent-escapes the token so that characters such as & or = cannot split the
        // query string. The file goes through BaseAPI.uploadFile rather than a form post.
        uploadFile(apiId, AppConfig.getApiUrl() + "/upload/image?token=" + Uri.encode(token), file);
    }

    /**
     * 更新用户信息
     */
    public void updateUserInfo(int apiId, String headPic) {
        // A null or empty headPic leaves only the common fields in the form.
        HashMap<String, String> params = getParams(
                new String[]{"headUrl"},
                new String[]{headPic});
        requestData(apiId, null, URL_UPDATE_USERINFO, params);
    }

    /**
     * 问题反馈
     */
    public void doReport(String content) {
        HashMap<String, String> params = getParams(new String[]{"content"}, new String[]{content});
        // The id is fixed at 20, which has no case in parseData, so a success reaches the callback
        // with null data.
        requestData(20, null, URL_DO_REPORT, params);
    }

    /**
     * 退出登录
     */
    public void logout() {
        HashMap<String, String> params = getParams(null, null);
        // The id is fixed at 21, which parseData does not handle, so a success yields null data.
        requestData(21, null, URL_LOGOUT, params);
    }

    /**
     * 消息通知开关
     */
    public void remindSwitch(int apiId, int isOpen) {
        // Only ids 22 and 23 send a request, choosing periodRemind or ovulateRemind respectively;
        // any other id sends nothing and no callback runs. isOpen is sent as its decimal text.
        if (apiId == 22) {
            HashMap<String, String> params = getParams(
                    new String[]{"periodRemind"},
                    new String[]{isOpen + ""});
            requestData(22, null, URL_REMIND, params);
        }

        if (apiId == 23) {
            HashMap<String, String> params = getParams(
                    new String[]{"ovulateRemind"},
                    new String[]{isOpen + ""});
            requestData(23, null, URL_REMIND, params);
        }
    }

    /**
     * 1 saves the login fields and yields null. 11, 12, 15 and 19 give period days, 13 tips, 16, 18 and 24 a content
     * string, and 17 version info. Every other id yields null.
     */
    @Override
    protected <T> T parseData(ResponseInfo resp) {
        Object obj = null;
        int apiId = resp.apiId;
        switch (apiId) {
            // A login answer yields no parsed object: its fields go to PrefsUtils and onSuccess
            // receives null.
            case 1:
                //登录
                saveUserInfo(resp.content);
                break;
            case 11:
            case 12:
            case 15:
            case 19:
                // All four ids share one parser, which can overwrite the stored cycle settings as
                // a side effect.
                obj = parsePeriodDays(resp);
                break;
            case 13:
                //获取Tip列表
                obj = parseTipMap(resp.content);
                break;
            case 16:
                //获取image token
                obj = getContentField(resp.content);
                break;
            case 17:
                //获取版本信息
                obj = parseVersionInfo(resp.content);
                break;
            case 18:
            case 24:
                // These ids read content from the full response text in resp.data instead of from
                // the decoded resp.content object.
                obj = parseContentField(resp.data);
                break;
        }

        // The cast is unchecked, so the caller's expected type must match what the id produces;
        // otherwise ClassCastException is thrown where the value is used.
        return (T) obj;
    }

    /**
     * JSON.parseObject throws on text that is not a JSON object; the exception reaches
     * BaseAPI.onResponse, which reports it as a failure.
     */
    private String parseContentField(String data) {
        String content = null;
        if (data != null) {
            JSONObject object = JSON.parseObject(data);
            if (object.containsKey("content")) {
                content = object.getString("content");
            }
        }
        return content;
    }

    /**
     * Round-trips the content through its JSON text so that fastjson maps its fields onto
     * VersionInfo; null content gives null.
     */
    private VersionInfo parseVersionInfo(JSONObject content) {
        VersionInfo info = null;
        if (content != null) {
            info = JSON.parseObject(content.toJSONString(), VersionInfo.class);
        }
        return info;
    }

    private void saveUserInfo(JSONObject content) {
        // Each field is stored only when present, so an answer without headPic keeps the
        // HeadPortrait saved earlier. The server's phone and headPic are stored under the keys
        // mobilePhone and HeadPortrait.
        if (content != null) {
            if (content.containsKey("uid")) {
                PrefsUtils.putValue(PhysiologyApplication.getInstance(), "uid", content.getLong("uid"));
            }
            if (content.containsKey("token")) {
                PrefsUtils.putValue(PhysiologyApplication.getInstance(), "token", content.getString("token"));
            }
            if (content.containsKey("phone")) {
                PrefsUtils.putValue(PhysiologyApplication.getInstance(), "mobilePhone", content.getString("phone"));
            }
            if (content.containsKey("headPic")) {
                PrefsUtils.putValue(PhysiologyApplication.getInstance(), "HeadPortrait", content.getString("headPic"));
            }
            if (content.containsKey("periodRemind")) {
                PrefsUtils.putValue(PhysiologyApplication.getInstance(), "periodRemind", content.getInteger("periodRemind"));
            }
            if (content.containsKey("ovulateRemind")) {
                PrefsUtils.putValue(PhysiologyApplication.getInstance(), "ovulateRemind", content.getInteger("ovulateRemind"));
            }
        }
    }

    /**
     * Reads a content key nested inside the content object; a missing key or null content gives
     * null.
     */
    private String getContentField(JSONObject content) {
        String text = null;
        if (content != null && content.containsKey("content")) {
            text = content.getString("content");
        }
        return text;
    }

    /**
     * Reads only keys 1 to 4 and puts each present list at the same int index. An exception stops
     * the remaining keys but keeps the lists already added; for example, a bad value under 3
     * leaves only 1 and 2. The result is never null.
     */
    private SparseArray<ArrayList<Tip>> parseTipMap(JSONObject content) {
        SparseArray<ArrayList<Tip>> result = new SparseArray<>();
        if (content != null) {
            try {
                if (content.containsKey("1")) {
                    ArrayList<Tip> tips = (ArrayList<Tip>) content.getJSONArray("1").toJavaList(Tip.class);
                    result.put(1, tips);
                }
                if (content.containsKey("2")) {
                    ArrayList<Tip> tips = (ArrayList<Tip>) content.getJSONArray("2").toJavaList(Tip.class);
                    result.put(2, tips);
                }
                if (content.containsKey("3")) {
                    ArrayList<Tip> tips = (ArrayList<Tip>) content.getJSONArray("3").toJavaList(Tip.class);
                    result.put(3, tips);
                }
                if (content.containsKey("4")) {
                    ArrayList<Tip> tips = (ArrayList<Tip>) content.getJSONArray("4").toJavaList(Tip.class);
                    result.put(4, tips);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private ArrayList<PeriodDay> parsePeriodDays(ResponseInfo resp) {
        ArrayList<PeriodDay> result = null;
        try {
            if (resp.content != null) {
                long uid = PrefsUtils.getValue(context.getApplicationContext(), Long.class, "uid");
                if (resp.content.containsKey("monthliesInfo")) {
                    JSONObject monthliesInfo = resp.content.getJSONObject("monthliesInfo");
                    // -1 means the server's gmtApp was absent or not newer than the stored one.
                    long timestamp = -1;
                    if (monthliesInfo.containsKey("gmtApp")) {
                        long storedTimestamp = PrefsUtils.getValue(context, Long.class, "timestamp_" + uid);
                        // Only a strictly newer server time wins. With stored 100, server 100
                        // keeps the local settings and sets is_server_new false, while server 150
                        // stores 150 and copies cycleDays, monthlyDays and pmsDays.
                        if (monthliesInfo.getLong("gmtApp") > storedTimestamp) {
                            timestamp = monthliesInfo.getLong("gmtApp");
                            PrefsUtils.putValue(context, "timestamp_" + uid, timestamp);
                        }
                    }
                    if (timestamp != -1) {
                        PrefsUtils.putValue(context, "is_server_new_" + uid, true);
                        if (monthliesInfo.containsKey("cycleDays")) {
                            PrefsUtils.putValue(context, "total_day_" + uid, monthliesInfo.getInteger("cycleDays"));
                        }
                        if (monthliesInfo.containsKey("monthlyDays")) {
                            PrefsUtils.putValue(context, "period_day_" + uid, monthliesInfo.getInteger("monthlyDays"));
                        }
                        if (monthliesInfo.containsKey("pmsDays")) {
                            PrefsUtils.putValue(context, "pms_day_" + uid, monthliesInfo.getInteger("pmsDays"));
                        }
                    } else {
                        PrefsUtils.putValue(context, "is_server_new_" + uid, false);
                    }
                }
                // The diary list is converted regardless of the timestamp check, so days are
                // returned even when the local cycle settings are kept.
                if (resp.content.containsKey("monthliesDiaryList")) {
                    result = (ArrayList<PeriodDay>) resp.content.getJSONArray("monthliesDiaryList").toJavaList(PeriodDay.class);
                }
            } else {
                // With no content, the request body is handed back when it is an ArrayList.
                if (resp.returnData != null && resp.returnData instanceof ArrayList) {
                    result = (ArrayList<PeriodDay>) resp.returnData;
                }
            }
        } catch (Exception e) {
            // Any exception yields null, because result is assigned only after a conversion
            // succeeds; preferences written before the exception stay written.
            e.printStackTrace();
        }
        return result;
    }
}
