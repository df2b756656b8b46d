/*
 * Backs a ViewPager with a JSON array of picture addresses. Each page inflates an ImageView, hands
 * its address to Picasso to load, and uses that same view as the page's key.
 */
package app.lorvetra.phonesho.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.lorvetra.phonesho.R;

import com.google.gson.JsonArray;
import com.squareup.picasso.Picasso;

/**
 * One page a picture address of the array.
 */
public class ProductPicturesAdapter extends PagerAdapter {
    Activity activity;
    JsonArray images;

    public ProductPicturesAdapter(Activity activity, JsonArray images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The layout's root must be an ImageView for this cast; it is inflated unattached and then
        // added by hand below.
        ImageView imageView = (ImageView) LayoutInflater.from(activity).inflate(R.layout.viewpager_product_picture_item, container, false);
        Picasso.get().load(images.get(position).getAsString()).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * instantiateItem returns the view itself as the key, so the match is by identity, and
     * destroyItem likewise removes that object as a view.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
