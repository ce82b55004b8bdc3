/*
 * Loads the image file named by the path extra into a ClipImageLayout. On the clip button it crops
 * the image on a worker thread, saves it as clip.png in the cache directory and returns that file
 * path under the same path extra with RESULT_OK.
 */
package com.elrevia.ppa.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elrevia.ppa.R;
import com.elrevia.ppa.ui.widget.ClipImageLayout;
import com.elrevia.ppa.utils.AppUtils;
import com.elrevia.ppa.utils.ImageUtils;

import java.io.File;

public class ClipActivity extends BaseActivity
{
    private ClipImageLayout clipLayout;
    private String filePath;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clipimage);
        // Hides the status bar while the image is shown for clipping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        filePath = getIntent().getStringExtra("path");
        // The image is only loaded when a path is given and the file exists. Otherwise clipLayout
        // stays unassigned, only a toast is shown and the clip button does nothing.
        if(!TextUtils.isEmpty(filePath) && new File(filePath).exists()){
            clipLayout = findViewById(R.id.cv_clip_img);
            Glide.with(ClipActivity.this)
                    .load("file://" + filePath)
                    .fitCenter()
                    .into(clipLayout.getZoomImageView());
        }else{
            AppUtils.showToast(ClipActivity.this,getString(R.string.tip_load_picture_failed),Toast.LENGTH_SHORT);

        }
    }

    public void onClickClip(View v){
        if(clipLayout == null){
            return;
        }
        progressDialog.show();
        // Cropping and writing the PNG run off the main thread while the progress dialog is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = clipLayout.getClippedBitmap();
                // The file name is fixed, so each clip is written to the same path in the cache
                // directory.
                String file = ImageUtils.getCacheDirectory(activity) + "/clip.png";
                ImageUtils.saveBitmap(bitmap,file);
                progressDialog.dismiss();
                //返回裁剪后的图片
                Intent intent = new Intent();
                intent.putExtra("path",file);
                setResult(RESULT_OK,intent);
                finish();
            }
        }).start();
    }

    @Override
    public void onBack(View v) {
        // The on-screen back control behaves like the system back button.
        onBackPressed();
    }
}
