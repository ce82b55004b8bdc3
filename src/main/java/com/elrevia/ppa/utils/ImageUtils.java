/*
 * Glide-based avatar loading with a default placeholder, plus helpers to pick a cache folder,
 * write a bitmap to disk as PNG and ask for storage write permission. Each avatar loader shows the
 * same default image while loading and on error. They cache both source and result on disk and
 * show the image without a fade.
 */
package com.elrevia.ppa.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrevia.ppa.R;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
    
    public static void loadAvatar(Activity activity, String avatarUrl, ImageView imageView) {
        // Binding to the activity ties the request to that activity's lifecycle.
        Glide.with(activity)
                .load(avatarUrl)
                .placeholder(R.mipmap.user_header_default)
                .error(R.mipmap.user_header_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(imageView);
        
    }
    
    public static void loadTransformedAvatar(Activity activity, String avatarUrl, ImageView imageView, int size,
            com.bumptech.glide.load.resource.bitmap.BitmapTransformation transformation) {
        // The image is requested at size x size pixels before the given transformation runs on it.
        Glide.with(activity)
                .load(avatarUrl)
                .transform(transformation)
                .override(size, size)
                .placeholder(R.mipmap.user_header_default)
                .error(R.mipmap.user_header_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(imageView);
    }
    
    /**
     * For callers without an activity. The request follows whatever lifecycle this context has.
     */
    public static void loadAvatarWithContext(Context context, String avatarUrl, ImageView imageView) {
        Glide.with(context)
                .load(avatarUrl)
                .placeholder(R.mipmap.user_header_default)
                .error(R.mipmap.user_header_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(imageView);
        
    }
    
    public static String getCacheDirectory(Context context) {
        String cachePath;
        // Uses the external cache only while external storage is mounted and has one; otherwise
        // the internal cache.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        if (null == cachePath) {
            return null;
        }
        // The result of mkdirs is not checked, so the path is returned whether or not the folder
        // could be made.
        File file = new File(cachePath + "/gf/ppa/cache/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }
    
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public static void saveBitmap(Bitmap bitmap, String path) {
        // Nothing is written unless external storage is mounted, whatever the target path.
        if (isSdCardMounted()) {
            File file = new File(path);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect. A null bitmap or a failed
                // compress leaves an empty file.
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    output.flush();
                }
            } catch (Exception e) {
                // Any failure while writing deletes the partly written file.
                file.delete();
                e.printStackTrace();
            } finally {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static boolean requestStoragePermission(Activity activity, int requestCode) {
        // Runtime permissions exist only from API 23. Earlier versions grant the permission at
        // install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //请求读写SD卡权限
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // false means the system prompt was shown. The answer arrives later in the
                // activity's permission result callback with requestCode.
                return false;
            }
        }
        
        return true;
    }
}
