/*
 * Runs a sync screen whose progress ring advances on a worker thread: startProgressThread raises
 * syncProgress by 5 every 200 ms from 0 to 100, posting message 0 each step so updateSyncView
 * redraws on the main thread. The sync and data checks go through DataSyncPresenterImpl, which
 * gets this page as its ActionCallback. onLocalDataFound asks whether to merge local data, and
 * onSuccess or onSyncFinished close the page with RESULT_OK. The merge choice is kept in
 * preferences under uid_previous and is_allow_sync_no_user_count, and syncState 1 marks the retry
 * state in which tapping the icon restarts the progress.
 */
package com.elrevia.ppa.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevia.ppa.PhysiologyApplication;
import com.elrevia.ppa.R;
import com.elrevia.ppa.callback.ActionCallback;
import com.elrevia.ppa.dao.PeriodDataAccess;
import com.elrevia.ppa.net.AccountAPI;
import com.elrevia.ppa.presenter.impl.DataSyncPresenterImpl;
import com.elrevia.ppa.ui.widget.CircleProgressBar;
import com.elrevia.ppa.ui.widget.Icon;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.LogUtils;
import com.elrevia.ppa.utils.PrefsUtils;
import com.elrevia.ppa.utils.UserStateUtils;

public class DataSyncPage extends BaseActivity implements ActionCallback {
    private int syncState;
    private int syncProgress;
    private View closeView;
    private CircleProgressBar progressView;
    private TextView hintText;
    private Icon stateIcon;
    private View errorPrompt;
    private Thread syncThread;
    private ProgressBar progressBar;

    private View mergeLocalDataView;
    private View unsyncTipView;

    private Runnable hideErrorRunnable;
    private DataSyncPresenterImpl presenter;
    /**
     * Message what 0, posted from the progress thread, redraws the view from syncState and
     * syncProgress on the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    updateSyncView();
                    break;
            }
        }
    };

    public static void start(Activity act){
        Intent intent = new Intent(act,DataSyncPage.class);
        // Started for result with 1006 and faded in; onBackPressed and onSyncFinished fade it out.
        act.startActivityForResult(intent,1006);
        act.overridePendingTransition(R.anim.show_alpha_1,0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        slideBackEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_sync);
        closeView = findViewById(R.id.tv_close);
        progressView = findViewById(R.id.sync_progress_bar);
        hintText = findViewById(R.id.tv_sync_hint);
        stateIcon = findViewById(R.id.tv_sync_state);
        errorPrompt = findViewById(R.id.tv_error_prompt);
        stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap in the retry state restarts the progress from 0, and a tap while running
                // switches to the retry state.
                if(syncState == 1){
                    startSync();
                }else if(syncState == 0){
                    showRetryState();
                }
            }
        });
        progressBar = findViewById(R.id.progress_bar);

        mergeLocalDataView = findViewById(R.id.rl_merge_local_data);
        unsyncTipView = findViewById(R.id.rl_unsync_tip_dialog);

        // The presenter gets the handler and this page as callback; progress starts before the
        // presenter checks for sync failure data.
        presenter = new DataSyncPresenterImpl(new AccountAPI(DataSyncPage.this), PeriodDataAccess.getInstance(DataSyncPage.this), handler, this);
        startSync();
        checkFailureData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onCancelMerge(View v){
        // With cycle data present, the current uid is recorded and the flag set to true before the
        // presenter checks the user data; otherwise the unsynced-data tip replaces the merge
        // panel.
        if(UserStateUtils.hasCycleData(activity)){
            PrefsUtils.putValue(activity, "uid_previous", PhysiologyApplication.getInstance().getCurrentUser().getUid());
            PrefsUtils.putValue(activity,"is_allow_sync_no_user_count",true);
            presenter.checkUserDataNull();
        }else{
            showUnsyncTip();
        }
    }

    public void onMergeData(View v){
        // Clearing the flag before syncData means a later onLocalDataFound shows the merge panel
        // again instead of finishing.
        PrefsUtils.putValue(activity,"is_allow_sync_no_user_count",false);
        presenter.syncData();
        mergeLocalDataView.setVisibility(View.GONE);
    }

    public void onCancelSync(View v){
        // Records the same preferences as declining the merge, then closes with RESULT_OK.
        PrefsUtils.putValue(activity, "uid_previous", PhysiologyApplication.getInstance().getCurrentUser().getUid());
        PrefsUtils.putValue(activity,"is_allow_sync_no_user_count",true);
        onSyncFinished();
    }

    public void onPageClose(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fades the page out as it closes.
        overridePendingTransition(0,R.anim.hide_alpha_0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the thread ends its loop, and removing queued messages and the hide
        // runnable keeps either from touching views after destroy.
        stopProgressThread();
        handler.removeMessages(0);
        handler.removeCallbacks(hideErrorRunnable);
    }

    private void checkFailureData() {
        presenter.checkSyncFailureData();
    }

    private void showRetryState(){
        syncState = 1;
        updateSyncView();
    }

    private void startSync(){
        // A run still going is stopped first, so only one thread steps the progress.
        stopProgressThread();
        syncProgress = 0;
        startProgressThread();
    }

    private void stopProgressThread(){
        if(syncThread != null && syncThread.isAlive()){
            syncThread.interrupt();
        }
    }

    /**
     * The retry state shows the close view, an indeterminate ring, the retry text and a brief
     * error prompt; otherwise the ring shows syncProgress until it reaches 100, then the finished
     * state.
     */
    private void updateSyncView(){
        if(syncState == 1) {
            closeView.setVisibility(View.VISIBLE);
            progressView.setIndeterminate();
            hintText.setText(R.string.data_sync_state_sync_re);
            showErrorPrompt();
        }else{
            closeView.setVisibility(View.GONE);
            if(syncProgress < 100){
                progressView.setProgress(syncProgress);
                stateIcon.setText(null);
                hintText.setText(R.string.data_sync_state_sync_ing);
            }else{
                progressView.setFinished();
                hintText.setText(R.string.data_sync_state_sync_success);
            }
        }
    }

    private void showErrorPrompt(){
        errorPrompt.setVisibility(View.VISIBLE);
        // The runnable is created once and reused, so onDestroy can cancel it by the same
        // reference.
        if(hideErrorRunnable == null){
            hideErrorRunnable = new Runnable() {
                @Override
                public void run() {
                    if(errorPrompt != null){
                        errorPrompt.setVisibility(View.GONE);
                    }

                }
            };
        }
        // The prompt fades out over 1000 ms, and the runnable hides it after the same delay;
        // fillAfter keeps it transparent until then.
        handler.postDelayed(hideErrorRunnable,1000L);

        //alpha动画
        final AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
        animation.setDuration(1000L);
        animation.setFillAfter(true);
        errorPrompt.startAnimation(animation);
    }

    private void startProgressThread(){
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset to 0 at the start of each run, so a restart from the retry state shows
                // progress again.
                syncState = 0;
                // Values 0, 5, ..., 100 give 21 messages about 200 ms apart, the last drawing the
                // finished state; the loop ends once syncProgress passes 100.
                while (syncProgress <= 100){
                    if(syncProgress == 100){
                        syncState = 0;
                    }
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    syncProgress += 5;
                }
            }
        });
        syncThread.start();
    }

    @Override
    public void onLocalDataFound() {
        // When the user has already chosen to skip syncing local data, the page closes without
        // showing the merge panel.
        if(PrefsUtils.getValue(activity, Boolean.class, "is_allow_sync_no_user_count")) {
            finish();
            return;
        }
        setViewVisibility(mergeLocalDataView, View.VISIBLE);
    }

    public void showUnsyncTip(){
        setViewVisibility(mergeLocalDataView, View.GONE);
        setViewVisibility(unsyncTipView,View.VISIBLE);
    }

    @Override
    public void onSuccess(int code) {
        AppUtils.showToast(DataSyncPage.this, R.string.data_sync_state_sync_success,Toast.LENGTH_SHORT);
        onSyncFinished();
    }

    @Override
    public void onErrorMessage(int code, String msg) {
        LogUtils.logInfo("DataSync", "sync failed : " + code + " -> " + (msg == null ? getString(R.string.unknown_error) : msg));
        AppUtils.showToast(DataSyncPage.this,TextUtils.isEmpty(msg) ? getString(R.string.data_sync_state_sync_failed) : msg,Toast.LENGTH_SHORT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down events are consumed here instead of being passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSyncFinished() {
        // RESULT_OK tells the caller the sync flow ended, whether through a successful sync or
        // through the user cancelling it.
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(0,R.anim.hide_alpha_0);
    }

}
