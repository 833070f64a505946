/*
 * Renders chat messages as list rows, using one layout for this player's messages and another for
 * opponents'. Rows are read from the ChatData list passed in. The caller owns that list, so a
 * change to it appears only after the adapter is notified. Declaring two view types keeps recycled
 * rows matched to the right layout. A view holder caches each row's child views, and the avatar
 * loads through the shared image loader with rounded corners.
 */
package com.sylanix.apps.ludoorg.view;

import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sylanix.apps.ludoorg.R;
import com.sylanix.apps.ludoorg.data.ChatData;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<String> {

    private final LayoutInflater inflater;
    private final List<ChatData> chatDataList;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    public ChatAdapter(Activity context, List<ChatData> chatDataList) {
        super(context, R.layout.fragment_chat_profile);
        this.inflater = context.getLayoutInflater();
        this.chatDataList = chatDataList;

        initImageLoader();
    }

    private void initImageLoader() {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();

        // The loader is a shared singleton and is initialised only if no other component has done
        // it already.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        // Converts a 12 dp corner radius to pixels for the current screen. At a density of 3.0
        // that gives 36 px.
        int radiusInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,//
                getContext().getResources().getDisplayMetrics());

        displayImageOptions = new DisplayImageOptions.Builder()//
                .showImageOnLoading(R.drawable.avatar_pad)//
                .showImageOnFail(R.drawable.avatar_pad)//
                .showImageForEmptyUri(R.drawable.avatar_pad)//
                .cacheInMemory(true)//
                .cacheOnDisk(true)//
                .displayer(new RoundedBitmapDisplayer(radiusInPixels))//
                .build();
    }

    @Override
    public int getCount() {
        return this.chatDataList.size();
    }

    /**
     * Must agree with getItemViewType. Returning two types makes the ListView recycle a row only
     * into another row of the same type, so a self layout is never reused for an opponent's
     * message.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 0 is for this player's messages and 1 for everyone else's. These values have to stay below
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {

        if (chatDataList.get(position).isSelfPlayer) {
            return 0;
        }
        return 1;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        ChatData chatData = chatDataList.get(position);
        ViewHolder viewHolder;

        // The layout is chosen only when a row is inflated. A recycled view is already the right
        // layout because of the view-type split.
        if (convertView == null) {
            convertView = inflater.inflate(//
                    chatData.isSelfPlayer ? R.layout.fragment_chat_self : R.layout.fragment_chat_opponents, //
                    parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_player_avatar);
            viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.txt_chat_message);
            viewHolder.playerNameTextView = (TextView) convertView.findViewById(R.id.txt_chat_player_name);
            viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.txt_chat_time);

            convertView.setTag(viewHolder);
        } else {
            // The tag was stored when the view was inflated, so every recycled view carries its
            // holder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The placeholder image covers loading, a failed load, and a missing URI, so a reused row
        // never keeps showing the previous sender's avatar.
        imageLoader.displayImage(chatData.profileURI, viewHolder.imageView, displayImageOptions);
        viewHolder.messageTextView.setText(chatData.message);
        viewHolder.playerNameTextView.setText(chatData.playerName);
        viewHolder.timeTextView.setText(chatData.time);

        return convertView;
    }

    class ViewHolder {

        ImageView imageView;

        TextView messageTextView;
        TextView playerNameTextView;
        TextView timeTextView;
    }
}
