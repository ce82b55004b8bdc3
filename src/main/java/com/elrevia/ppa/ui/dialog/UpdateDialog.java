/*
 * Shows a full-screen dialog that announces a new app version with its version name and
 * description. Tapping the background layout or the close view just dismisses it. Confirming
 * starts a download of the version's URL and version code through AppUpdater, then stores false
 * under the "new_version" preference before dismissing.
 */
package com.elrevia.ppa.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elrevia.ppa.R;
import com.elrevia.ppa.data.VersionInfo;
import com.elrevia.ppa.utils.AppUpdater;
import com.elrevia.ppa.utils.PrefsUtils;

public class UpdateDialog extends Dialog {
    private Button confirmButton;

    private VersionInfo versionInfo;

    public UpdateDialog(Context context, VersionInfo versionInfo) {
        this(context, R.style.CommonDialog, versionInfo);
    }

    public UpdateDialog(Context context, int theme, VersionInfo versionInfo) {
        super(context, theme);
        // The content is set before setupViews, because the findViewById lookups there need the
        // inflated layout.
        setContentView(R.layout.dialog_update);
        this.versionInfo = versionInfo;
        setupViews();
    }

    private void setupViews() {
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Together with the zero decor padding, MATCH_PARENT means the dialog fills the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        confirmButton = findViewById(R.id.btn_ok);
        TextView titleTextView = findViewById(R.id.tv_title);
        TextView contentTextView = findViewById(R.id.tv_content);
        // A tap anywhere on the outer layout, not only on the close view, dismisses the dialog
        // without downloading.
        findViewById(R.id.layout_update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUpdater appUpdater = new AppUpdater();
                appUpdater.download(getContext(), versionInfo.getDownloadUrl(),
                        versionInfo.getVersionCode());
                // The flag is cleared only on the confirm path. Closing the dialog any other way
                // leaves the stored value unchanged.
                PrefsUtils.putValue(getContext(), "new_version", false);
                dismiss();
            }
        });
        titleTextView.setText("发现新版本" + versionInfo.getVersion());
        contentTextView.setText(versionInfo.getDesc());
    }
}
