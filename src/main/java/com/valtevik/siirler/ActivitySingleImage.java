package com.valtevik.siirler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.siirler.Functions.Analytics;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.TouchImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ActivitySingleImage extends AppCompatActivity {
    private RelativeLayout loadingLayout;
    String imageName = "";
    ViewPager viewPager;
    int currentItem = 0;
    private Intent shareIntent;
    private BitmapDrawable bitmapDrawable;
    private ArrayList<String> lstImages;
    private ImageView imgShare;
    private TouchImageView mainImageView;
    private Tracker mTracker;

    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            // The timestamp gives each share its own file, so earlier shares are never overwritten
            // and the files accumulate in the app's files folder, which the FileProvider serves.
            File file = new File(getFilesDir(), "share_image_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // The file is named .jpg but written as PNG, so the quality argument 90 is ignored by
            // the lossless format.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(this, "com.valtevik.siirler", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when writing fails, and the share task then opens no chooser.
        return bmpUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));

        // Both extras are required; a missing bundle or image list throws before the layout is
        // usable.
        imageName = getIntent().getExtras().getString("IMAGE_NAME");
        lstImages = (ArrayList<String>) getIntent().getSerializableExtra("IMAGES");

        viewPager = findViewById(R.id.view_pager);
        ImagePagerAdapter fragmentAdapter = new ImagePagerAdapter();
        imgShare = findViewById(R.id.imgShare);

        viewPager.setAdapter(fragmentAdapter);
        // indexOf returns -1 if the name is absent; the pager clamps that to the first page.
        viewPager.setCurrentItem(lstImages.indexOf(imageName));

        loadingLayout = findViewById(R.id.loadingPanel_i);

        mTracker = ((Analytics) getApplication()).getDefaultTracker();

        Log.i("1", "Setting screen name: " + "Kitap");

        // Turkish keeps the plain screen name, so other languages are told apart by the extra
        // segment, as in "Image~en~x".
        if(Constants.LANGUAGE.equals("tr"))
            mTracker.setScreenName("Image~" + imageName);
        else
            mTracker.setScreenName("Image~" + Constants.LANGUAGE + "~" + imageName);

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ShareImageTask().execute("");
            }
        });

    }

    private class ImagePagerAdapter extends PagerAdapter {


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // The position tag lets the share task find the page currently shown
            mainImageView = new TouchImageView(ActivitySingleImage.this);
            mainImageView.setTag(position);
            mainImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            Picasso.with(ActivitySingleImage.this)
                    .load(Constants.AUTHOR_IMAGE_URL + lstImages.get(position) + ".jpg")
                    .into(mainImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                            // The share button appears once any page has loaded, not only the
                            // current one.
                            imgShare.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
            ((ViewPager) container).addView(mainImageView, 0);
            return mainImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return lstImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((ImageView) object);
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no adapter state across configuration changes.
            return null;
        }

    }

    private class ShareImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Disk write runs off the main thread; onPreExecute has cancelled the task when there was no drawable.
            Bitmap bitmap = bitmapDrawable.getBitmap();

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri imageUri = getLocalBitmapUri(bitmap);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Replikler ile paylaşılmıştır. https://share.example/app");

            // Without the written image there is nothing to share.
            return imageUri == null ? null : "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // The chooser opens on the UI thread, after which the loading panel is hidden and the
            // share button restored.
            if (result != null)
                startActivity(Intent.createChooser(shareIntent, "Resmi paylaş"));
            imgShare.setImageDrawable(getResources().getDrawable(R.drawable.share_white));
            loadingLayout.setVisibility(View.GONE);
            imgShare.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {

            // The pager tags each page with its int position, so looking up the boxed current
            // index finds the page on screen; image is null if no such page is attached.
            TouchImageView image = viewPager.findViewWithTag(viewPager.getCurrentItem());
            // The bitmap is captured here on the UI thread because doInBackground must not touch
            // views; it is null until Picasso has loaded the image, and then there is nothing to share.
            bitmapDrawable = (BitmapDrawable) image.getDrawable();
            if (bitmapDrawable == null) {
                cancel(false);
                return;
            }
            loadingLayout.setVisibility(View.VISIBLE);
            imgShare.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
