/*
 * Supplies grid or list cells that each show one numbered avatar image fetched from the game's
 * asset URL. The count given to the constructor sets how many cells exist, independent of the
 * adapter's backing list. Universal Image Loader fetches each image, with caching in memory and on
 * disk. An optional theme bitmap is placed in newly inflated cells before the loader targets the
 * same ImageView.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sylanix.apps.ludoorg.AppConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.ludoorg.R;

public class AvatarImageAdapter extends ArrayAdapter<String> {

    private final LayoutInflater inflater;
    private final int totalAvatarImageCount;
    private final Bitmap themeAvatar;

    private final ImageLoader imageLoader;
    private final DisplayImageOptions displayImageOptions;

    public AvatarImageAdapter(Activity context, int totalAvatarImageCount, Bitmap themeAvatar) {
        super(context, R.layout.fragment_profile_image);
        this.totalAvatarImageCount = totalAvatarImageCount;
        this.themeAvatar = themeAvatar;
        this.inflater = context.getLayoutInflater();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();

        // ImageLoader is a process-wide singleton, so it is configured only by the first component
        // that initialises it. Later adapters and dialogs reuse that setup.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        displayImageOptions = new DisplayImageOptions.Builder()//
                .showImageOnLoading(R.drawable.avatar_pad)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .build();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_profile_image, parent, false);
            // The theme avatar is set only when a cell is first inflated. Recycled cells keep
            // whatever image the loader last put in them.
            if (themeAvatar != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img_player_avatar);
                imageView.setImageBitmap(themeAvatar);
            }
        }

        String URI = AppConstants.INSTANCE.getGameAssetsURL() + "avatars/";
        // Positions start at 0 and file names start at 1, so position 0 loads avatars/1.png and
        // position 5 loads avatars/6.png.
        String imgUri = URI + String.valueOf(position + 1) + ".png";

        imageLoader.displayImage(imgUri,//
                (ImageView) convertView.findViewById(R.id.img_player_avatar),//
                displayImageOptions);

        return convertView;
    }

    @Override
    public int getCount() {
        return totalAvatarImageCount;
    }
}
