/*
 * Caches the child views of an inflated list row so that repeated lookups skip findViewById. get
 * inflates a new row and tags it with a new holder when no recycled view is given; otherwise it
 * returns the holder from that view's tag. The setter helpers fetch a view through getView, apply
 * a text or an image, and return the view.
 */
package com.elrevia.ppa.domain;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevia.ppa.utils.ImageUtils;

public class ViewHolder {

    private SparseArray<View> mViews;
    private View mConvertView;
    public int groupPosition;
    public int childPosition;

    /**
     * Stores the holder as the row's tag so that get can find it again. One position value fills
     * groupPosition and two fill both; zero values or more than two leave both at 0.
     */
    private ViewHolder(Context context, ViewGroup parent, int layoutId, int... position) {
        this.mViews = new SparseArray<>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
        if (position != null) {
            if (position.length == 1) {
                this.groupPosition = position[0];
            } else if (position.length == 2) {
                this.groupPosition = position[0];
                this.childPosition = position[1];
            }
        }
    }

    /**
     * A recycled row returns its stored holder, so the layoutId and positions passed now are
     * ignored and the positions from the row's first inflation remain.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int... position) {

        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * Looks up each id once and caches the result. The cast is unchecked, so asking for the wrong
     * type, such as setText on an ImageView id, throws ClassCastException.
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public TextView setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return view;
    }

    public ImageView setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return view;
    }

    public ImageView setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bm);
        return view;
    }

    public ImageView setImageUrl(int viewId, String url) {
        ImageView view = getView(viewId);
        // An Activity context goes to loadAvatar and any other context to loadAvatarWithContext.
        if (mConvertView.getContext() instanceof Activity) {
            Activity ac = (Activity) mConvertView.getContext();
            ImageUtils.loadAvatar(ac, url, view);
        } else {
            ImageUtils.loadAvatarWithContext(mConvertView.getContext(), url, view);
        }
        return view;
    }
}
