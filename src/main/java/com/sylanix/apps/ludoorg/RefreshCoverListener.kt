/*
 * When the image loader finishes the cover, redraws the launch header with the bitmap, the stored
 * player name and the cover wins and rank read at that moment.
 */
package com.sylanix.apps.ludoorg

import android.graphics.Bitmap
import android.view.View

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/**
 * This listener refreshes the launch header once
 * the cover image is loaded
 */
class RefreshCoverListener(
    private val activity: LaunchActivity,
    private val playerName: String
) : SimpleImageLoadingListener() {
    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        // A null bitmap leaves the header unchanged.
        if (loadedImage != null) activity.binding.launchHeaderView.refresh(
            loadedImage,
            playerName,
            activity.coverWins,
            activity.coverRank
        )
    }
}
