/*
 * Shows a grid of sight photos whose URLs arrive as a serialized list in the intent, and opens a
 * pager at the tapped photo. Each cell loads a medium-size variant of its URL through the image
 * loader. The full URL list and the tapped index are passed on to the pager.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvenia.crazysight.pad.enums.ImageSize;
import com.lorvenia.crazysight.pad.util.TCImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

	public class SightPhotoGridActivity extends  BaseActivity {

	    /**
	     * Taken from the "imgUrls" extra; getCount and every cell read it.
	     */
	    ArrayList<String> imageUrls;
	    private GridView gridView;
	    DisplayImageOptions options;
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.sight_pic_grid);
	        imageUrls = (ArrayList<String>) getIntent().getSerializableExtra("imgUrls");
		
	        // Decoded images are cached in memory and decoded as RGB_565, which takes two bytes
	        // per pixel instead of four.
	        options = new DisplayImageOptions.Builder()
	                .cacheInMemory(true)
	                .bitmapConfig(Bitmap.Config.RGB_565)
	                .build();
	        
	        gridView = (GridView) findViewById(R.id.photo_gridview);
	        gridView.setAdapter(new ImageAdapter());
	    }

	    private void startImagePagerActivity(int position) {
	        Intent intent = new Intent(this, SightPhotoPageActivity.class);
	        // The pager receives the same list under the key "imageUrls", plus the index to start
	        // at.
	        intent.putExtra("imageUrls", imageUrls);
	        intent.putExtra("position", position);
	        startActivity(intent);
	    }

	    public class ImageAdapter extends BaseAdapter {
	        @Override
	        public int getCount() {
	            return imageUrls.size();
	        }

	        @Override
	        public Object getItem(int position) {
	            return null;
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            ImageView imageView;

	            if (convertView == null) {
	                convertView = getLayoutInflater().inflate(R.layout.list_item_sight_photo, parent, false);

	                imageView = (ImageView) convertView.findViewById(R.id.image);

	                // Both branches load the URL for the current position, so a recycled cell
	                // always shows the image for its new position.
	                ImageLoader.getInstance().displayImage(TCImageUtil.getSightURIBySize(SightPhotoGridActivity.this, ImageSize.ImageSizeM.getSize(), imageUrls.get(position)), imageView, options);
	            } else {
	                imageView = (ImageView) convertView.findViewById(R.id.image);

	                ImageLoader.getInstance().displayImage(TCImageUtil.getSightURIBySize(SightPhotoGridActivity.this, ImageSize.ImageSizeM.getSize(), imageUrls.get(position)), imageView, options);
	            }
	            // Each bind installs a fresh listener that captures this position, so a recycled
	            // cell opens the photo it now shows. The click target is the front_background
	            // layer, not the image.
	            convertView.findViewById(R.id.front_background).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    startImagePagerActivity(position);
	                }
	            });

	            return convertView;
	        }
	    }

	}
