package com.galsavo.remote.setting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The skin pictures of the background chooser, endless in both directions: the gallery has a
 * huge number of positions and position p shows picture p % count, so the chooser can start in
 * the middle (e.g. at 103) and take a chosen position modulo the number of skins.
 */
public class GalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Bitmap> mImages;
    private final int mItemWidth;
    private final int mItemHeight;

    public GalleryAdapter(Context context, List<Bitmap> images) {
        mContext = context;
        mImages = images == null ? new ArrayList<Bitmap>() : images;
        float density = context.getResources().getDisplayMetrics().density;
        mItemWidth = (int) (110 * density);
        mItemHeight = (int) (77 * density);
    }

    @Override
    public int getCount() {
        return mImages.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return mImages.get(position % mImages.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new Gallery.LayoutParams(mItemWidth, mItemHeight));
        }
        imageView.setImageBitmap((Bitmap) getItem(position));
        return imageView;
    }
}
