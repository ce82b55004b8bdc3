/*
 * Base class for database work run off the UI thread: the constructor binds the shared
 * PpaDatabaseHelper connection and the saved uid, and subclasses hand results to sendResult, which
 * posts them to the main thread. There the handler passes the stored operation code and the result
 * to the DaoCallback, so the callback runs on the UI thread.
 */
package com.elrevia.ppa.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elrevia.ppa.utils.PrefsUtils;

import java.io.Serializable;

/**
 * Base dao of sqlite database operation,non-ui thread
 */
public abstract class BaseDao<T> {

    protected SQLiteDatabase database;
    protected Context context;
    protected DaoCallback callback;
    protected long userId = -1;
    protected int operation;
    protected T data;
    private PpaDatabaseHelper helper;

    public BaseDao(Context context, int operation, T data, DaoCallback callback) {
        this.context = context.getApplicationContext();
        this.helper = PpaDatabaseHelper.getInstance(context);
        this.database = helper.getDatabase();
        this.operation = operation;
        // Read once at construction; a later change to the saved uid does not affect an existing
        // object.
        this.userId = PrefsUtils.getValue(context.getApplicationContext(), Long.class, "uid").longValue();
        this.data = data;
        this.callback = callback;
    }

    protected void endTransaction(SQLiteDatabase database) {
        if (database != null) {
            database.endTransaction();
        }
    }

    protected void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread called
     * sendResult.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    callback.onDaoSuccess(operation, (T) msg.obj);
                    break;
            }
        }
    };

    protected void sendResult(T msgObj) {
        // With no callback nothing is posted and the result is dropped.
        if (callback != null) {
            Message message = handler.obtainMessage();
            message.obj = msgObj;
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    public interface DaoCallback<T> extends Serializable {

        void onDaoSuccess(int operation, T data);
    }

}
