/*
 * Supplies one row per PrintData to the preview list. Each row is an image 140 density-scaled
 * units high between two 1-pixel divider lines. The image is the first preview page of that label,
 * or a shared placeholder when rendering gives nothing. Rows are recycled through a Holder kept as
 * the view's tag.
 */
package com.dravitor.bkprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class PreviewAdapter extends BaseAdapter {
    List<PrintData> mDataList;
    private Context mContext;
    /**
     * Handed to getPreviewJobs as its modifyInfo argument; showPreview passes null.
     */
    private String mType;

    public PreviewAdapter(Context context, List<PrintData> dataList, String type) {
        this.mContext = context;
        this.mDataList = dataList;
        this.mType = type;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrintData data = mDataList.get(position);
        Bitmap bm;
        Holder holder;
        if (convertView == null) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Converts density-independent sizes to pixels, truncating. At density 2.0, px1 is 2
            // and px140 is 280, so the row is 284 pixels high, with px1 reserved for each divider.
            int px1 = (int) ((dm.density) * 1);
            int px140 = (int) ((dm.density) * 140);
            holder = new Holder();
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * px1 + px140));
            ll.setTag(holder);

            View v1 = new View(mContext);
            v1.setBackgroundColor(Color.DKGRAY);
            v1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ll.addView(v1);

            ImageView img = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, px140);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            img.setLayoutParams(params);
            holder.image = img;
            ll.addView(img);

            v1 = new View(mContext);
            v1.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
            v1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ll.addView(v1);
            convertView = ll;
        } else {
            // A recycled row already holds its image view, so only the bitmap is replaced below.
            holder = (Holder) convertView.getTag();
        }
        // Only position 0 passes true as the second flag. getPreviewJobs keeps no cache, so the
        // preview is rendered again on every getView call.
        List<Bitmap> bitmaps = data.getPreviewJobs(mType, position == 0);
        if(null != bitmaps && bitmaps.size() > 0) {
            bm = bitmaps.get(0);
        }else{
            bm = getDefaultBitmap();
        }
        holder.image.setImageBitmap(bm);
        return convertView;
    }

    /**
     * Loaded on first need, then reused by this adapter for every row that has no pages.
     */
    private Bitmap _defaultPage;
    /** 获取默认标签 */
    private Bitmap getDefaultBitmap() {
        if (_defaultPage == null) {
            _defaultPage = PrintUtils.getImage("NO_SUPPORTED.png");
        }
        return _defaultPage;
    }

    class Holder {
        ImageView image;
    }
}
