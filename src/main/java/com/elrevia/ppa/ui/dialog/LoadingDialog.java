/*
 * Builds a progress dialog, themed by ProgressStyle, that shows the progress_dialog layout centred
 * and can set a message on it. The static create method makes the dialog and sets its content.
 */
package com.elrevia.ppa.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.elrevia.ppa.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * DEFAULT and any other style use the platform's default dialog theme. Both LOTTERY styles
     * share CommonProgressDialog.
     */
    public static LoadingDialog create(Context context, ProgressStyle style,
                                       boolean cancelable) {
        LoadingDialog dialog = null;
        switch (style) {
            case DEFAULT:
                dialog = new LoadingDialog(context);
                break;

            case LOTTERY_COMMON:
                dialog = new LoadingDialog(context, R.style.CommonProgressDialog);
                break;

            case LOTTERY_OVERLAY:
                dialog = new LoadingDialog(context, R.style.CommonProgressDialog);
                break;
            default:
                dialog = new LoadingDialog(context);
                break;
        }
        dialog.setContentView(R.layout.progress_dialog);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * The message view only exists once the content layout is set, as it is in create. If the view
     * is not found, the call does nothing.
     */
    public void setLoadingInfo(String info) {
        TextView infoTextView = findViewById(R.id.dialog_load_info);
        if (infoTextView != null) {
            infoTextView.setText(info);
        }
    }

    public enum ProgressStyle {
        DEFAULT, LOTTERY_COMMON, LOTTERY_OVERLAY;
    }
}
