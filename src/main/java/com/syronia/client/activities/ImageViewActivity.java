/*
 * Pages full-screen through image URLs received as the "ACCESSORY" string array, starting at the
 * ITEM index, with an "i/n" counter and left and right arrow buttons. Each page is an ImageView
 * tagged with its URL, and its download goes through an image loader that onSaveNonConfigData
 * hands across configuration changes. A frame animation runs on a page's placeholder until the
 * loader reports that URL finished, failed or stopped; stopAnimation then finds the page by its
 * tag. Listener registration follows onPause and onResume, and onResume rebuilds the pager at the
 * current page.
 */
package com.syronia.client.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;

import java.util.Map;

public class ImageViewActivity extends BaseActivity implements SyroniaImageLoader.ImageDownloadFailedListener, SyroniaImageLoader.AnimationStopListener{
    /**
     * These are intent keys shared with callers such as GalleryActivity, which fills them when it
     * opens this screen.
     */
    public static String ITEM = "ITEM";
    public static String TITLE = "TITLE";
    
    private ViewPager mViewPager;
    private SyroniaImageLoader mImageLoader;
    private String[] mUrls;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.image_pager);
        
        // The loader survives a configuration change through the map filled in onSaveNonConfigData
        // under "SyroniaImageLoader". The instanceof check skips a null or foreign value.
        Object nonConfInst = this.getLastCustomNonConfigurationInstance();
        if(nonConfInst != null){
            Object got = ((Map<String, Object>) nonConfInst).get("SyroniaImageLoader");
            if(got instanceof SyroniaImageLoader){
                mImageLoader = (SyroniaImageLoader) got;
            }
        }
        
        mUrls = this.getIntent().getStringArrayExtra("ACCESSORY");
        mTitle = this.getIntent().getStringExtra(TITLE);
        // With no ITEM extra the pager opens on the first page, so the counter reads "1/n".
        int itemSelected = this.getIntent().getIntExtra(ITEM, 0);
        
        // With one image there is nowhere to move, so both arrows are hidden rather than only
        // disabled.
        if(mUrls.length == 1){
            View right = this.findViewById(R.id.right);
            right.setVisibility(View.GONE);
            View left = this.findViewById(R.id.left);
            left.setVisibility(View.GONE);
        }
        
        // Counter and arrows are set before the pager exists, and onPageSelected keeps them in
        // step afterwards.
        updateView(itemSelected);
        
        mViewPager = (ViewPager)findViewById(R.id.imagePager);
        initPager(itemSelected);
    
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int i) {
                ImageViewActivity.this.updateView(i);
            }
            
        });
        
        TextView title = (TextView)this.findViewById(R.id.title);
        title.setText(new StringBuilder(this.getString(R.string.photo)).append(" ").append(mTitle).toString());
    }
    
    private void initPager(int itemSelected){
        SamplePagerAdapter pagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setCurrentItem(itemSelected);
    }
    
    /**
     * Example: page index 2 of 5 URLs shows "3/5" with both arrows enabled; index 4 disables the
     * right arrow and index 0 disables the left.
     */
    private void updateView(int i){
        TextView counter = (TextView) this.findViewById(R.id.imageCounter);
        counter.setText((i + 1) + "/" + mUrls.length);
        
        View right = this.findViewById(R.id.right);
        right.setEnabled(i != mUrls.length - 1);
        
        View left = this.findViewById(R.id.left);
        left.setEnabled(i != 0);
    }
    
    /**
     * Each arrow moves one page, and updateView disables it at its own end of the list.
     */
    public void onRight(View v){
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }
    
    public void onLeft(View v){
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }
    
    private class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
        
        @Override
        public Object instantiateItem(View collection, int position) {
            // Each page gets a fresh view, and the URL tag is what stopAnimation later searches
            // for with findViewWithTag.
            ImageView v = (ImageView) LayoutInflater.from(ImageViewActivity.this).inflate(R.layout.gallery_image, null, false);
            if( mUrls != null && !mUrls[position].equals("null")){
                v.setTag(mUrls[position]);
                getImage(v, mUrls[position], R.drawable.ico_wait_medium);
            }
            ((ViewPager) collection).addView(v, 0);

            // The view itself is the page key, which isViewFromObject compares with equals.
            return v;
        }

        /**
         * Clears any running placeholder animation before the page leaves the pager.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ImageView) view).clearAnimation();
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        /**
         * No pager state is kept, and restoreState likewise ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {}
        
        /**
         * Shows the placeholder first and remembers its drawable, so that after the download call
         * the code can tell whether the loader has already replaced it.
         */
        private void getImage(ImageView image, String source, int def){
            String path = SyroniaImageLoader.getPath(source);
            image.setImageResource(def);
            Drawable d = image.getDrawable();
            
            if(!path.equals("no-image.png") && !path.equals("null")){
                // The loader is created on the first request with the application context; after a
                // configuration change the saved one is reused instead.
                if(mImageLoader == null){
                    mImageLoader = SyroniaImageLoader.newInstance(ImageViewActivity.this.getApplicationContext());
                }

                mImageLoader.registerListener(ImageViewActivity.this);
                mImageLoader.download(source, image, def, 0);
                
                // still showing the placeholder, so animate it until the download ends
                if(image.getDrawable().equals(d)){
                    SyroniaImageLoader.startFrameAnimation(image);
                }
            }
        }
    }

    @Override
    public void onImageDownloadIsFinished(String urlString, Bitmap b) {
        // Callbacks that arrive before onCreate has built the pager are dropped.
        if(mViewPager != null){
            Log.d("ImageView", "urlString: " + urlString);
            stopAnimation(urlString,b);
        }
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
        
        // Rebuilding the adapter recreates the pages, so each one requests its image again while
        // this activity is listening.
        if(mImageLoader != null){
            mImageLoader.registerListener(this);
            if(mViewPager != null){
                initPager(mViewPager.getCurrentItem());
            }
        }
    }

    /**
     * The toast appears only for a URL in this screen's list, but the animation is stopped either
     * way.
     */
    @Override
    public void onImageDownloadIsFailed(String urlString) {
        for(int i = 0; i < mUrls.length; i++) {
            if(urlString.equals(mUrls[i])){
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
                break;
            }
        }
        
        stopAnimation(urlString, null);
    }
    
    /**
     * Finds the attached page whose tag equals the URL; a page not currently in the pager is not
     * found and nothing changes. A non-null bitmap replaces the placeholder, while a null one only
     * ends the animation.
     */
    private void stopAnimation(String urlString, Bitmap b){
        for(int i = 0; i < mUrls.length; i++) {
            if(urlString.equals(mUrls[i])){
                urlString = mUrls[i];
            }
        }
        View v = mViewPager.findViewWithTag(urlString);
        if(v != null){
            v.clearAnimation();
            if(b != null){
                ((ImageView)v).setImageBitmap(b);
            }
            v.invalidate();
        }
    }

    @Override
    public void onStopAnimation(String urlString) {
        stopAnimation(urlString, null);
    }
    
    @Override
    protected void onSaveNonConfigData(Map<String, Object> m) {
        // This stores null when no download has been requested yet.
        m.put("SyroniaImageLoader", mImageLoader);
    }
   
}
