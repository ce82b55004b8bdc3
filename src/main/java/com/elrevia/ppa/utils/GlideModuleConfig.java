/*
 * Glide module that sets Glide's caches when it builds its singleton. It uses an internal-storage
 * disk cache in a "glideCache" folder limited by AppConfig.maxCacheSize, a memory cache and bitmap
 * pool each limited by AppConfig.maxFileSize, and ARGB_8888 decoding. registerComponents adds
 * nothing, so the default components stay in place.
 */
package com.elrevia.ppa.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.elrevia.ppa.AppConfig;

public class GlideModuleConfig implements GlideModule {
    
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, "glideCache", AppConfig.maxCacheSize));//所占磁盘大小
        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache(AppConfig.maxFileSize));
        builder.setBitmapPool(new com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool(AppConfig.maxFileSize));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);//设置最佳像素模式
    }
    
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
