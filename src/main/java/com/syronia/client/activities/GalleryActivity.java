/*
 * Shows the thumbnails of one accessory's images in a grid and opens a full-screen pager on the
 * tapped image. The accessory arrives as the "ACCESSORY" parcelable extra and must be present,
 * because the adapter, the click handler and the title all read it. Thumbnails are requested
 * through an image loader that is created on the first real thumbnail. The activity listens to
 * that loader and redraws the whole grid whenever any download finishes, stops listening in
 * onPause and listens again in onResume.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;
import com.syronia.client.db.objects.Accessory;

public class GalleryActivity extends BaseActivity implements SyroniaImageLoader.ImageDownloadListener  {
    private Accessory mAccessory;
    private SyroniaImageLoader mImageLoader;
    /**
     * Side of each square cell in pixels, set once from screen density and used both as the column
     * width and as each cell's layout size.
     */
    private int mCellSize;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.gallery_grid);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Low density gets 50-pixel cells, medium gets 70, and high or any other density gets 128;
        // a medium-density screen, for example, lays out 70-by-70 cells.
        switch(metrics.densityDpi){
            case DisplayMetrics.DENSITY_LOW: mCellSize = 50; break;
            case DisplayMetrics.DENSITY_MEDIUM: mCellSize = 70; break;
            case DisplayMetrics.DENSITY_HIGH: mCellSize = 128; break;
            default: mCellSize = 128; break;
        }
        
        GridView gridview = (GridView) this.findViewById(R.id.grid);
        gridview.setColumnWidth(mCellSize);
        
        mAccessory = (Accessory) this.getIntent().getParcelableExtra("ACCESSORY");
      
        gridview.setAdapter(new ImageAdapter());
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(GalleryActivity.this.getApplicationContext(), ImageViewActivity.class);
                // Collects the full-size URL of every image in grid order, so the pager's page
                // index matches the position passed as ITEM.
                String[]imageUrls = new String[mAccessory.imageUrls.length];
                int index = 0;
                for(Accessory.ImageUrl iu : mAccessory.imageUrls){
                    imageUrls[index++] = iu.original;
                }
                // ImageViewActivity reads this array back with getStringArrayExtra under the same
                // "ACCESSORY" key.
                i.putExtra("ACCESSORY", imageUrls);
                i.putExtra(ImageViewActivity.TITLE, mAccessory.title);
                i.putExtra(ImageViewActivity.ITEM, position);
                GalleryActivity.this.startActivity(i);
            }
        });
        
        TextView title = (TextView)this.findViewById(R.id.title);
        title.setText(new StringBuilder(this.getString(R.string.photo)).append(" ").append(mAccessory.title).toString());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
       
        if(mImageLoader != null){
            mImageLoader.unregisterListener(this);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Redrawing makes every visible cell run getView and ask the loader for its thumbnail
        // again now that this activity is listening.
        if(mImageLoader != null){
            mImageLoader.registerListener(this);
            GridView gridview = (GridView) this.findViewById(R.id.grid);
            gridview.invalidateViews();
        }
    }
    
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAccessory.imageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
             if (convertView == null) { // if it's not recycled, initialize some attributes
                 imageView = new ImageView(GalleryActivity.this);
                 imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
                 imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                 imageView.setPadding(0, 0, 0, 0);
             } else {
                 imageView = (ImageView) convertView;
             }

             // The wait icon is set on every bind, so a recycled cell never shows the previous
             // position's picture while its own thumbnail loads.
             imageView.setImageResource(R.drawable.ico_wait_medium);
             
             // The literal string "null" marks a missing thumbnail, and such cells keep the wait
             // icon.
             if(mAccessory.imageUrls != null && !mAccessory.imageUrls[position].thumbnail.equals("null")){
                 GalleryActivity.this.getImage(imageView, mAccessory.imageUrls[position].thumbnail, R.drawable.ico_wait_medium);
             }
             
             return imageView;
        }
    }
    
    /**
     * Maps the URL through SyroniaImageLoader.getPath; a "no-image.png" or "null" path shows the
     * default drawable without touching the loader, and any other path is handed to the shared
     * loader with the view and the fallback.
     */
    private void getImage(ImageView image, String source, int def){
        String path = SyroniaImageLoader.getPath(source);
        
        if(path.equals("no-image.png") || path.equals("null")){
            image.setImageResource(def);
        } else {
            if(mImageLoader == null){
                mImageLoader = SyroniaImageLoader.getLoader(false);
            }

            mImageLoader.registerListener(this);
            mImageLoader.download(source, image, def);
        }
    }

    /**
     * Ignores which URL finished and redraws the whole grid, so each visible cell binds again.
     */
    @Override
    public void onImageDownloadIsFinished(String urlString, Bitmap b) {
        GridView gridview = (GridView) this.findViewById(R.id.grid);
        gridview.invalidateViews();
    }
    
}
