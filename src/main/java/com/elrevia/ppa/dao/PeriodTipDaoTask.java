/*
 * Runs one read or write against the period and tip SQLite tables, with run() dispatching on the
 * operation code and most branches passing their result to sendResult. Writers open a transaction
 * and look each day up by date_str, then update, insert or delete it. setTransactionSuccessful is
 * reached only when no statement threw, and every error is printed and swallowed. The status
 * column carries sync state: inserts and most updates write 0, markPeriodDaysSynced and operation
 * 101 write 1, and the unsynced readers select status 0. loadHomeData combines
 * getLatestPeriodSummary, getPeriodDaysFrom, getTipsByType and getUnsyncedPeriodDays into one
 * SparseArray keyed 1 to 5, and padPeriodDays reuses the first two to fill or trim the latest run.
 */
package com.elrevia.ppa.dao;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.elrevia.ppa.data.PeriodDay;
import com.elrevia.ppa.domain.CircleNote;
import com.elrevia.ppa.domain.Tip;
import com.elrevia.ppa.utils.CalendarUtils;
import com.elrevia.ppa.utils.ListUtils;
import com.elrevia.ppa.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable that performs one database operation chosen by taskType and, for most types, passes the
 * result to the callback as T. A userId of -1 selects the base tables "period" and "tip"; any
 * other value selects "period_<id>" and "tip_<id>".
 */
public class PeriodTipDaoTask<T>  extends BaseDao implements Runnable {

    /**
     * Only forwards to BaseDao; the database, userId, data, operation and context used by the
     * methods below are inherited from it.
     */
    public PeriodTipDaoTask(final Context context, final int taskType, final Object data, final DaoCallback callback) {
        super(context, taskType, data, callback);
    }

    /**
     * 获取总表名
     */
    private String getPeriodTableRawName() {
        // Example: userId 3 gives "period_3".
        String tableName = "";
        if (userId == -1) {
            tableName = "period";
        } else {
            tableName = "period_" + userId;
        }
        return tableName;
    }


    private void savePeriodList() {
        // Entry for operation 111: data must be a List of PeriodDay, and any other type or null
        // makes this a no-op.
        if (data != null && data instanceof List) {
            List<PeriodDay> list = (List<PeriodDay>) data;
            savePeriodDayWithList(null, list);
        }
    }

    private void savePeriodDayAndList() {
        if (data != null && data instanceof SparseArray) {
            SparseArray<Object> array = (SparseArray<Object>) data;
            // Entry for operation 112: key 0 holds one PeriodDay and key 1 a list, and either may
            // be absent, because savePeriodDayWithList accepts a null day or a null list.
            PeriodDay p = (PeriodDay) array.get(0);
            List<PeriodDay> list = (List<PeriodDay>) array.get(1);
            savePeriodDayWithList(p, list);
        }
    }

    /**
     * 更新数据库操作统一封装
     */

    private void savePeriodDayWithList(PeriodDay p, List<PeriodDay> list) {
        // Writes the day p, if given, followed by each entry of list, one date at a time. A date
        // already stored has blood, colic, sex_type and timestamp overwritten and status reset to
        // 0; otherwise a new row is inserted with status 0.
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            database.beginTransaction();
            // p is inserted at index 0 of the caller's own list, so a non-null list passed in
            // comes back one element longer; a null list is replaced by a fresh one holding only
            // p.
            if (p != null) {
                if (list == null) {
                    list = new ArrayList<PeriodDay>();
                }
                list.add(0, p);
            }
            if (ListUtils.isNotEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    p = list.get(i);
                    // The cursor from the previous date is closed before the variable is reused,
                    // and the last one is closed in finally.
                    closeCursor(cursor);
                    cursor = database.rawQuery("select _id from " + tableName + " where date_str=?", new String[]{p.getDateStr()});
                    long id = -1;
                    // Only the first row found for this date_str is updated, so the method relies
                    // on at most one row per date.
                    if (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        database.execSQL("update " +
                                tableName +
                                " set blood=?,colic=?,sex_type=?,timestamp=?,status=? where _id=?", new Object[]{
                                p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getGmtApp(), 0, id
                        });

                    } else {
                        database.execSQL("insert into " + tableName
                                + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                                p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getDateStr(), p.getGmtApp(), 0
                        });
                    }
                }
            }

            // Reached only when every statement succeeded; if one throws, the catch skips this
            // line and the transaction is ended without the success mark.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 更新数据库操作统一封装
     */

    private void upsertPeriodDayWithList(PeriodDay p, List<PeriodDay> list) {
        // Runs the same lookup, update and insert steps as savePeriodDayWithList; operations 110
        // and 113 reach this copy, while 111 and 112 reach the other one.
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            database.beginTransaction();
            if (p != null) {
                if (list == null) {
                    list = new ArrayList<PeriodDay>();
                }
                // As above, p is prepended to the caller's list in place.
                list.add(0, p);
            }
            if (ListUtils.isNotEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    p = list.get(i);
                    closeCursor(cursor);
                    cursor = database.rawQuery("select _id from " + tableName + " where date_str=?", new String[]{p.getDateStr()});
                    long id = -1;
                    if (cursor.moveToNext()) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        database.execSQL("update " +
                                tableName +
                                " set blood = ?, colic = ?, sex_type = ?, timestamp = ?, status = ? where _id = ?", new Object[]{
                                p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getGmtApp(), 0, id
                        });
                    } else {
                        database.execSQL("insert into " + tableName
                                + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                                p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getDateStr(), p.getGmtApp(), 0
                        });
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 更新日志数据列表
     */
    private void upsertPeriodList() {
        // Entry for operation 110; only a List in data is handled.
        if (data != null && data instanceof List) {
            List<PeriodDay> list = (List<PeriodDay>) data;
            upsertPeriodDayWithList(null, list);
        }
    }


    /**
     * Entry for operation 113, with the same key 0 / key 1 layout as savePeriodDayAndList.
     */
    private void upsertPeriodDayAndList() {
        if (data != null && data instanceof SparseArray) {
            SparseArray<Object> array = (SparseArray<Object>) data;
            PeriodDay p = (PeriodDay) array.get(0);
            List<PeriodDay> list = (List<PeriodDay>) array.get(1);
            upsertPeriodDayWithList(p, list);
        }
    }

    /**
     * 替换月经表，无论原表中是否已经存在
     */
    private void replacePeriodDays(ArrayList<PeriodDay> list, int status) {
        // Empties the selected table and rewrites it from list, giving every row the same status:
        // run() passes 1 for operation 101 and 0 for operation 114.
        String tableName = getPeriodTableRawName();
        try {
            database.beginTransaction();
            // The delete is part of the transaction, so it is marked successful only together with
            // all the inserts; an empty or null list leaves the table empty.
            database.execSQL("delete from " + tableName);
            if (ListUtils.isNotEmpty(list)) {
                for (PeriodDay day : list) {
                    database.execSQL("insert into " + tableName
                            + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                            day.getBloodLevel(), day.getColicLevel(), day.getSexType(), day.getDateStr(), day.getGmtApp(), status
                    });
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(null);
        }
    }

    /**
     * 新增或者更新
     */
    private void mergePeriodDays(ArrayList<PeriodDay> list) {
        // Merges incoming days by date. A missing date is inserted with status 0, and an existing
        // one is overwritten only when its stored timestamp is strictly older than getGmtApp().
        // Example: stored 1000 and incoming 1500 updates the row, while incoming 1000 or 900
        // leaves it as it is.
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            database.beginTransaction();
            // list must be non-null; a null list throws here, and the catch ends the transaction
            // without the success mark.
            for (PeriodDay day : list) {
                closeCursor(cursor);
                // Only the timestamp column of the found row is read, to decide whether the
                // incoming day is newer.
                cursor = database.rawQuery("select * from " + tableName + " where date_str=?", new String[]{day.getDateStr()});
                if (cursor.moveToNext()) {
                    long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    if (time < day.getGmtApp()) {
                        database.execSQL("update " +
                                tableName +
                                " set blood=?, colic=?, sex_type=?, timestamp=?, status=? where date_str=?", new Object[]{
                                day.getBloodLevel(), day.getColicLevel(), day.getSexType(), day.getGmtApp(), 0, day.getDateStr()
                        });
                    }
                } else {
                    database.execSQL("insert into " + tableName
                            + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                            day.getBloodLevel(), day.getColicLevel(), day.getSexType(), day.getDateStr(), day.getGmtApp(), 0
                    });
                }
            }
            // The base period table is emptied in this same transaction, whichever table userId
            // selected above.
            database.execSQL("delete from period");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 保存月经日子
     */
    private void savePeriodDay(PeriodDay p) {
        // Saves one edited day: a day with nothing recorded removes its stored row, and otherwise
        // the day is updated in place or inserted.
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            database.beginTransaction();
            cursor = database.rawQuery("select _id from " + tableName + " where date_str=?", new String[]{p.getDateStr()});
            boolean clear = false;
            // A day counts as empty when both blood and sex_type are 0 or below (for example blood
            // 0 and sex_type -1); colic is ignored.
            if (p.getBloodLevel() <= 0 && p.getSexType() <= 0) {
                clear = true;
            }

            if (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // This update keeps the stored timestamp and status, and changes only the three
                // level columns.
                if (!clear) {
                    database.execSQL("update " +
                            tableName +
                            " set blood=?,colic=?,sex_type=? where _id=?", new Object[]{
                            p.getBloodLevel(), p.getColicLevel(), p.getSexType(), id
                    });
                } else {
                    database.execSQL("delete from " + tableName + " where _id=?", new Object[]{
                            id
                    });
                }
            } else {
                // An empty day with no stored row writes nothing.
                if (!clear) {
                    database.execSQL("insert into " + tableName
                            + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                            p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getDateStr(), p.getGmtApp(), 0
                    });
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 保存月经记录总日志，无论时间是什么
     */
    private void savePeriodDays(ArrayList<PeriodDay> dates) {
        // Bulk save used by operation 116 before the home data is reloaded; dates must be
        // non-null.
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            database.beginTransaction();
            for (PeriodDay p : dates) {
                closeCursor(cursor);
                cursor = database.rawQuery("select _id from " + tableName + " where date_str=?", new String[]{p.getDateStr()});
                // Here clear blocks only inserts. An existing row is updated even when the
                // incoming day is empty, so the row keeps its date with the empty levels written
                // into it.
                boolean clear = false;
                if (p.getBloodLevel() <= 0 && p.getSexType() <= 0) {
                    clear = true;
                }

                if (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    database.execSQL("update " +
                            tableName +
                            " set blood=?,colic=?,sex_type=?,timestamp=?, status=? where _id=?", new Object[]{
                            p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getGmtApp(), 0, id
                    });
                } else {
                    if (!clear) {
                        database.execSQL("insert into " + tableName
                                + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                                p.getBloodLevel(), p.getColicLevel(), p.getSexType(), p.getDateStr(), p.getGmtApp(), 0
                        });
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 将记录标记为已同步
     */
    private void markPeriodDaysSynced(ArrayList<PeriodDay> dates) {
        // Marks days as synced with status 1. With a non-empty list, each listed date gets status
        // 1, and a date not yet stored is inserted with status 1 from the day's own fields. With a
        // null or empty list, every status-0 row in the table is set to 1.
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            database.beginTransaction();
            if (dates != null && dates.size() > 0) {
                for (PeriodDay p : dates) {
                    closeCursor(cursor);
                    cursor = database.rawQuery("select _id from " + tableName + " where date_str=?", new String[]{p.getDateStr()});
                    if (cursor.moveToNext()) {
                        // The update is keyed on date_str, so every row with this date gets status
                        // 1, not only the one found.
                        database.execSQL("update " +
                                tableName +
                                " set status=? where date_str=?", new Object[]{
                                1, p.getDateStr()
                        });
                    } else {
                        database.execSQL("insert into " + tableName
                                + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                                p.getBloodLevel(), p.getColicLevel(), p.getSexType(),
                                p.getDateStr(), p.getGmtApp(), 1
                        });
                    }
                }
            } else {
                cursor = database.rawQuery("select _id from " + tableName + " where status=?", new String[]{String.valueOf(0)});
                // 将所有未同步的纪录全部标记为已同步
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    database.execSQL("update " +
                            tableName +
                            " set status=? where _id=?", new Object[]{
                            1, id
                    });
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 获取对应日期的日志
     */
    private PeriodDay queryPeriodDay(String dateStr) {
        // Returns null for a null dateStr, for a date with no row, and after a query error.
        PeriodDay period_day = null;
        if (dateStr != null) {
            Cursor cursor = null;
            String tableName = "";

            if (userId == -1) {
                tableName = "period";
            } else {
                tableName = "period_" + userId;
            }
            try {
                cursor = database.rawQuery("select * from " + tableName + " where date_str=?", new String[]{dateStr});

                if (cursor.moveToNext()) {
                    // Only the first row for the date is read, and the constructor's second
                    // argument is the constant 0 rather than a stored column.
                    period_day = new PeriodDay(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            0,
                            cursor.getInt(cursor.getColumnIndex("blood")),
                            cursor.getInt(cursor.getColumnIndex("colic")),
                            cursor.getInt(cursor.getColumnIndex("sex_type")),
                            cursor.getString(cursor.getColumnIndex("date_str")),
                            cursor.getLong(cursor.getColumnIndex("timestamp"))
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }
        return period_day;
    }

    /**
     * 获取所有的日志
     */
    private ArrayList<PeriodDay> getAllPeriodDays(boolean includeSynced) {
        // The returned list is never null: it is empty when no row matches or the query throws.
        Cursor cursor = null;
        ArrayList<PeriodDay> list = new ArrayList<PeriodDay>();
        try {
            if (!includeSynced) {
                // This always reads the base "period" table, whatever userId is. With includeSynced
                // false, only status-0 rows are returned.
                cursor = database.rawQuery("select * from period where status=? order by date_str asc", new String[]{String.valueOf(0)});
            } else {
                // includeSynced true returns every row of the base table in ascending date_str
                // order.
                cursor = database.rawQuery("select * from period order by date_str asc", null);
            }
            while (cursor.moveToNext()) {
                list.add(new PeriodDay(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        0,
                        cursor.getInt(cursor.getColumnIndex("blood")),
                        cursor.getInt(cursor.getColumnIndex("colic")),
                        cursor.getInt(cursor.getColumnIndex("sex_type")),
                        cursor.getString(cursor.getColumnIndex("date_str")),
                        cursor.getLong(cursor.getColumnIndex("timestamp"))
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }


    /**
     * Deletes every row of the base period table only, regardless of userId. Returns true once the
     * delete is marked successful and false if it throws.
     */
    private boolean clearPeriodDays() {
        try {
            database.beginTransaction();
            database.execSQL("delete from period");
            database.setTransactionSuccessful();
            // Returning inside try still runs finally, so the transaction is ended after the
            // success mark.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            endTransaction(database);
        }
    }

    /**
     * 恢复指定id月经数据
     */
    private void restorePeriodDays(long uid) {
        // Copies the saved table period_<uid> over the base period table; uid -1 returns at once
        // and touches neither table.
        if (uid == -1) {
            return;
        }
        String tableName = "period";
        String savedTableName = "period_" + uid;
        Cursor cursor = null;
        try {
            database.beginTransaction();
            database.execSQL("delete from " + tableName);
            // The base table was emptied first within the transaction, so an error while reading
            // the saved table, such as a missing period_<uid>, ends the transaction without the
            // success mark.
            cursor = database.rawQuery("select * from " + savedTableName, null);
            while (cursor.moveToNext()) {
                int blood = cursor.getInt(cursor.getColumnIndex("blood"));
                int colic = cursor.getInt(cursor.getColumnIndex("colic"));
                int sex_type = cursor.getInt(cursor.getColumnIndex("sex_type"));
                String date_str = cursor.getString(cursor.getColumnIndex("date_str"));
                long gmtApp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                // status is copied as stored, so each row's sync state survives the restore.
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                database.execSQL("insert into " + tableName
                        + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                        blood, colic, sex_type,
                        date_str, gmtApp, status
                });
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
    }

    /**
     * 获取某一日之后的月经日志
     */
    private ArrayList<PeriodDay> getPeriodDaysFrom(String date) {
        String tableName = "";
        if (userId == -1) {
            tableName = "period";
        } else {
            tableName = "period_" + userId;
        }
        Cursor cursor = null;
        ArrayList<PeriodDay> list = new ArrayList<PeriodDay>();
        try {
            // With an empty or null date the query has no where and no order by, so every row is
            // read in whatever order SQLite returns. Otherwise date_str >= date is a string
            // comparison, which matches date order only while date_str sorts lexicographically.
            String sql = "select * from " + tableName +
                    (TextUtils.isEmpty(date) ? "" : " where date_str >= ? order by date_str asc");
            cursor = database.rawQuery(sql, TextUtils.isEmpty(date) ? null : new String[]{date});
            while (cursor.moveToNext()) {
                int bloodLevel = cursor.getInt(cursor.getColumnIndex("blood"));
                int sexType = cursor.getInt(cursor.getColumnIndex("sex_type"));
                // Rows with neither blood nor sex_type above 0 are dropped, the same empty-day
                // rule as savePeriodDay. Example: blood 0 with sex_type 1 is kept, and blood -1
                // with sex_type 0 is dropped.
                if (bloodLevel > 0 || sexType > 0) {
                    list.add(new PeriodDay(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            0,
                            bloodLevel,
                            cursor.getInt(cursor.getColumnIndex("colic")),
                            sexType,
                            cursor.getString(cursor.getColumnIndex("date_str")),
                            cursor.getLong(cursor.getColumnIndex("timestamp"))
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * 获取所有未同步的记录
     */
    private ArrayList<PeriodDay> getUnsyncedPeriodDays() {
        // Used by operation 109 and for key 5 of the home data; returns an empty list when nothing
        // matches or the query throws.
        String tableName = getPeriodTableRawName();
        ArrayList<PeriodDay> periods = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from " + tableName + " where status=?", new String[]{String.valueOf(0)});
            while (cursor.moveToNext()) {
                periods.add(new PeriodDay(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        0,
                        cursor.getInt(cursor.getColumnIndex("blood")),
                        cursor.getInt(cursor.getColumnIndex("colic")),
                        cursor.getInt(cursor.getColumnIndex("sex_type")),
                        cursor.getString(cursor.getColumnIndex("date_str")),
                        cursor.getLong(cursor.getColumnIndex("timestamp"))
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return periods;
    }

    /**
     * Returns true when the selected table has a status-0 row or, for a userId other than -1, when
     * the base period table has one. Returns false otherwise and on error.
     */
    private boolean hasUnsyncedPeriodDays() {
        String tableName = getPeriodTableRawName();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from " + tableName + " where status=?", new String[]{String.valueOf(0)});
            if (cursor.getCount() > 0) {
                return true;
            } else {
                if (userId != -1) {
                    // The first cursor is closed before the variable is reassigned, since finally
                    // closes only the one it holds last.
                    closeCursor(cursor);
                    cursor = database.rawQuery("select * from period where status=?", new String[]{String.valueOf(0)});
                    if (cursor.getCount() > 0) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return false;
    }


    /**
     * 获取最近一次月经日志参数
     */
    private SparseArray<Object> getLatestPeriodSummary() {
        // Scans the selected table newest date first to find the most recent run of consecutive
        // days with blood above 0. Key 3 receives the run's earliest date and key 4 its length;
        // with no bleeding row they are an empty string and 0.
        String tableName = "";
        if (userId == -1) {
            tableName = "period";
        } else {
            tableName = "period_" + userId;
        }
        SparseArray<Object> array = new SparseArray<Object>();
        Cursor cursor = null;
        // 标记是否已经开始统计
        boolean runStarted = false;
        // 月经日志持续天数
        Integer bleedingDays = 0;
        // 月经日志持续的开始日期
        String beginDate = "";
        // 上一个统计到的时间
        String lastDate = "";
        try {
            // Because of the descending order, each row accepted by the daysBetween check is
            // earlier than lastDate, so lastDate ends holding the earliest date of the run.
            cursor = database.rawQuery("select * from " + tableName + " order by date_str desc", null);
            while (cursor.moveToNext()) {
                int bloodLevel = cursor.getInt(cursor.getColumnIndex("blood"));
                String dateStr = cursor.getString(cursor.getColumnIndex("date_str"));
                // 血量大于0，认为是月经日志来统计，并且是连续的
                if (bloodLevel > 0) {
                    // Rows with blood 0 or below that come before the first bleeding row are
                    // skipped without starting a run. Example, descending: 03-10 blood 0 is
                    // skipped, 03-09 blood 2 starts the run, 03-08 blood 1 joins it when
                    // daysBetween reports 1, and a next row of 03-06 ends it, giving key 3 = 03-08
                    // and key 4 = 2.
                    if (TextUtils.isEmpty(lastDate) || CalendarUtils.daysBetween(lastDate, dateStr) == 1) {
                        lastDate = dateStr;
                        bleedingDays++;
                        runStarted = true;
                    } else if (runStarted) { // 已经开始统计，且已经不是连续的日志，循环结束
                        break;
                    }
                } else if (runStarted) {
                    // 已经开始统计，且已经不是连续的日志，循环结束
                    break;
                }
            }
            // Callers read these keys back as (String) get(3) and (Integer) get(4).
            beginDate = lastDate;
            array.put(3, beginDate);
            array.put(4, bleedingDays);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return array;
    }

    /**
     * Replaces the whole tip table of the user with list. Tip.desc goes into the title column,
     * which getTipsByType passes back as the Tip's third constructor argument.
     */
    private void replaceTips(ArrayList<Tip> list) {
        String tableName = "";
        if (userId == -1) {
            tableName = "tip";
        } else {
            tableName = "tip_" + userId;
        }
        try {
            database.beginTransaction();
            // A null list throws in the loop below, after this delete, and the transaction then
            // ends without the success mark.
            database.execSQL("delete from " + tableName);
            for (Tip t : list) {
                database.execSQL("insert into " + tableName + "(title,content,type) values(?,?,?)", new Object[]{
                        t.desc, t.content, t.type
                });
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
        }
    }

    private boolean hasTips() {
        String tableName = "";
        if (userId == -1) {
            tableName = "tip";
        } else {
            tableName = "tip_" + userId;
        }
        // hasTip is overwritten on each pass, so the returned value comes from the last query that
        // completed: type 4 normally, or an earlier type if a later query throws and the loop
        // breaks.
        boolean hasTip = false;
        Cursor cursor = null;
        // tip类型为1到4
        for (int i = 1; i <= 4; i++) {
            try {
                cursor = database.rawQuery("select * from " + tableName + " where type=?", new String[]{String.valueOf(i)});
                hasTip = cursor.moveToNext();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            } finally {
                closeCursor(cursor);
            }
        }
        return hasTip;
    }

    /**
     * 按类型获取tips
     */
    private SparseArray<List<Tip>> getTipsByType(String date) {
        String tableName = "";
        if (userId == -1) {
            tableName = "tip";
        } else {
            tableName = "tip_" + userId;
        }
        // Maps each tip type 1 to 4 to the tips of that type; every type that is queried gets a
        // list, which is empty when no row matches.
        SparseArray<List<Tip>> tipMap = new SparseArray<List<Tip>>();
        Cursor cursor = null;
        // tip类型为1到4
        for (int i = 1; i <= 4; i++) {
            try {
                cursor = database.rawQuery("select * from " + tableName + " where type=?", new String[]{String.valueOf(i)});
                List<Tip> tips = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Tip receives id, type, title and content, in that order.
                    Tip tip = new Tip(cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("type")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("content")));
                    tips.add(tip);
                }

                tipMap.put(i, tips);
            } catch (Exception e) {
                e.printStackTrace();
                // A failing query stops the loop, so the types after it are absent from the map
                // rather than mapped to empty lists.
                break;
            } finally {
                closeCursor(cursor);
            }
        }
        return tipMap;
    }

    /**
     * Fills or trims the latest bleeding run so that it spans count recorded days. Returns the
     * days written or removed, or null when there is no run or an early return fires.
     */
    private ArrayList<PeriodDay> padPeriodDays(int count) {
        String tableName = getPeriodTableRawName();
        SparseArray<Object> param = getLatestPeriodSummary();
        ArrayList<PeriodDay> list = null;
        // list holds the rows from the run's first day onward that have blood or sex_type above 0,
        // in ascending date order, so its last entry is the latest recorded day.
        if (!TextUtils.isEmpty((String) param.get(3))) {
            list = getPeriodDaysFrom((String) param.get(3));
        }
        ArrayList<PeriodDay> replaced = null;
        int size = 0;
        Cursor cursor = null;
        String today = "";

        try {
            if (list != null && list.size() > 0) {
                replaced = new ArrayList<>();
                // One timestamp is shared by every day padded or trimmed in this call.
                long time = System.currentTimeMillis();
                size = list.size();
                today = CalendarUtils.getToday();
                String lastDateStr = list.get(size - 1).getDateStr();
                // The transaction starts only after a run has been found.
                database.beginTransaction();
                // 如果不够
                if (size < count) {
                    // 差距多少天
                    int gap = count - size;
                    // Padding needs gap days after lastDateStr. When isBefore(today,
                    // shiftDate(lastDateStr, gap, true)) holds, nothing is written and null is
                    // returned. Otherwise, for example, count 7 and size 5 give gap 2, and the
                    // days shiftDate(lastDateStr, 1, true) and shiftDate(lastDateStr, 2, true) are
                    // inserted.
                    if (CalendarUtils.isBefore(today, CalendarUtils.shiftDate(lastDateStr, gap, true))) {
                        return null;
                    } else {
                        for (int i = 1; i <= gap; i++) {
                            // 循环往后推算
                            String shifted = CalendarUtils.shiftDate(lastDateStr, i, true);
                            // Padded days are stored with blood 2, colic and sex_type -1, status 0
                            // and the current time, and the returned PeriodDay carries the same
                            // values.
                            replaced.add(new PeriodDay(0, 0, 2, -1, -1, shifted, time));
                            database.execSQL("insert into " + tableName
                                    + "(blood,colic,sex_type,date_str,timestamp,status) values(?,?,?,?,?,?)", new Object[]{
                                    2, -1, -1,
                                    shifted, time, 0
                            });
                        }
                    }
                    // 超过天数
                } else if (size > count) {
                    // 最后一次月经日期已经是今天，就什么都不管了
                    if(today.equals(lastDateStr) || CalendarUtils.isBefore(today, lastDateStr)){
                        // Returning null here skips setTransactionSuccessful, but finally still
                        // ends the transaction, and no write has been made yet in this branch.
                        return null;
                    }
                    // Trimming removes size - count days, counted back from lastDateStr, so count
                    // 5 and size 8 give gap 3. When isBefore(today, shiftDate(lastDateStr, gap,
                    // false)) holds, gap is replaced by daysBetween(lastDateStr, today).
                    int gap = size - count;
                    if (CalendarUtils.isBefore(today, CalendarUtils.shiftDate(lastDateStr, gap, false))) {
                        gap = CalendarUtils.daysBetween(lastDateStr, today);
                    }
                    // i starts at 0, so lastDateStr itself is the first day removed. A date
                    // without a stored row is still added to replaced, with blood, colic and
                    // sex_type -1.
                    for (int i = 0; i < gap; i++) {
                        String shifted = CalendarUtils.shiftDate(lastDateStr, i, false);
                        replaced.add(new PeriodDay(0, 0, -1, -1, -1, shifted, time));
                        closeCursor(cursor);
                        cursor = database.rawQuery("select _id from " + tableName + " where date_str=?", new String[]{shifted});
                        if (cursor.moveToNext()) {
                            database.execSQL("delete from " + tableName +
                                    " where date_str=?", new Object[]{
                                    shifted
                            });
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransaction(database);
            closeCursor(cursor);
        }
        // replaced lists every padded or trimmed day, and is empty when size equals count.
        return replaced;
    }

    /**
     * 加载首页所有数据
     */
    private void loadHomeData() {
        // Map sent to the callback: key 1 holds tips by type, key 2 the CircleNote list (null when
        // no day is recorded), key 3 the run's start date, key 4 the run's length and key 5 the
        // unsynced days.
        SparseArray<Object> homeData = new SparseArray<Object>();
        // 获取月经持续天数等参数
        SparseArray<Object> param = getLatestPeriodSummary();
        String beginDate = (String) param.get(3);
        homeData.put(3, beginDate);
        Integer bleedingDays = (Integer)param.get(4);
        homeData.put(4, bleedingDays);
        // 获取从beginDate开始的月经日志
        ArrayList<PeriodDay> periods = getPeriodDaysFrom(beginDate);
        ArrayList<CircleNote> notes = null;
        if(periods != null && periods.size() > 0){
            notes = new ArrayList<>();
            for(PeriodDay day : periods){
                notes.add(new CircleNote(day.getBloodLevel(), day.getColicLevel(), day.getSexType(), day.getDateStr()));
            }
            // Prefs keys follow the same suffix rule as the table names, e.g. userId 3 reads
            // "total_day_3".
            String prefKey = userId == -1 ? "total_day" : ("total_day_" + userId);
            int totalDays = PrefsUtils.getValue(context, Integer.class, prefKey);
            prefKey = userId == -1 ? "period_day" : ("period_day_" + userId);
            int periodDays = PrefsUtils.getValue(context, Integer.class, prefKey);
            String today = CalendarUtils.getToday();
            // With a non-empty beginDate, lastDay is the latest recorded day, because that query
            // sorts in ascending order.
            CircleNote lastDay = notes.get(notes.size() - 1);
            // 如果持续天数已经超过总天数，且最后一天是血量大于0的日志，说明需要填充
            if(bleedingDays >= totalDays && lastDay.bloodLevel > 0 && !CalendarUtils.isBefore(today, lastDay.date)){
                // 填充的起始日期
                String firstPaddingDate = CalendarUtils.shiftDate(notes.get(0).date, totalDays, true);
                // Padding starts totalDays after the first note; if that start equals today or
                // isBefore(today, start) holds, it moves to the day after today. Example:
                // totalDays 28 and a first note on 03-01 give a start of shiftDate(03-01, 28,
                // true).
                firstPaddingDate = CalendarUtils.isBefore(today, firstPaddingDate) || firstPaddingDate.equals(today) ? CalendarUtils.shiftDate(today, 1, true) : firstPaddingDate;
                for(int i = 0; i < periodDays; i++){
                    String paddingDate = CalendarUtils.shiftDate(firstPaddingDate, i, true);
                    // Of the periodDays candidate dates, a date is added as a note with blood 2,
                    // colic and sex_type -1 only when it differs from lastDay.date and
                    // isBefore(lastDay.date, date) is false. These notes exist only in the
                    // returned map and are never written to the table.
                    if(!lastDay.date.equals(paddingDate) && !CalendarUtils.isBefore(lastDay.date, paddingDate)){
                        notes.add(new CircleNote(2, -1, -1, paddingDate));
                    }
                }
            }
        }
        homeData.put(2, notes);

        // Tips are loaded even when notes is null, so key 1 is always filled.
        SparseArray<List<Tip>> tips = getTipsByType(beginDate);
        homeData.put(1, tips);
        ArrayList<PeriodDay> unsynced = getUnsyncedPeriodDays();
        homeData.put(5, unsynced);
        // The map is sent once, after all four reads have finished.
        sendResult((T)homeData);
    }


    @Override
    public void run() {

        // Operations 102, 106, 110 to 113, 115 and 119 write without calling sendResult.
        // Operations 101 and 108 send null after writing, and 114 and 116 write and then send the
        // reloaded home data through loadHomeData.
        switch (operation) {
            case 105:
                loadHomeData();
                break;

            case 109:
                sendResult((T) getUnsyncedPeriodDays());
                break;

            case 108:
                markPeriodDaysSynced((ArrayList<PeriodDay>) data);
                sendResult(null);
                break;

            case 104:
                sendResult((T) getPeriodDaysFrom((String) data));
                break;

            // The save runs first, so the home data that is sent already includes the saved days.
            case 116:
                savePeriodDays((ArrayList<PeriodDay>) data);
                loadHomeData();
                break;

            case 102:
                savePeriodDay((PeriodDay) data);
                break;

            case 103:
                sendResult((T) queryPeriodDay((String) data));
                break;

            case 101:
                replacePeriodDays((ArrayList<PeriodDay>) data, 1);
                sendResult(null);
                break;

            case 114:
                replacePeriodDays((ArrayList<PeriodDay>) data, 0);
                loadHomeData();
                break;

            case 106:
                replaceTips((ArrayList<Tip>) data);
                break;

            case 107:
                // data must be a non-null Boolean for this operation.
                sendResult((T) getAllPeriodDays(((Boolean) data).booleanValue()));
                break;

            case 110:
                upsertPeriodList();
                break;

            case 111:
                savePeriodList();
                break;

            case 112:
                savePeriodDayAndList();
                break;

            case 113:
                upsertPeriodDayAndList();
                break;

            case 115:
                mergePeriodDays((ArrayList<PeriodDay>) data);
                break;

            case 117:
                sendResult((T) Boolean.valueOf(hasUnsyncedPeriodDays()));
                break;

            case 118:
                // data must be a non-null Integer, and the reply may be null, as padPeriodDays
                // describes.
                sendResult((T) padPeriodDays((Integer) data));
                break;

            case 119:
                // data must be a Long; the restore writes the base table and sends nothing back.
                restorePeriodDays((Long) data);
                break;

            case 120:
                sendResult((T) Boolean.valueOf(hasTips()));
                break;

            case 121:
                sendResult((T) Boolean.valueOf(clearPeriodDays()));

            default:
                break;
        }

    }
}
