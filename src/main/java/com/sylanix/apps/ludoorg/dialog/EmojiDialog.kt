/*
 * Shows a dialog where the user picks a subset of two or three players and returns the picked
 * players through a callback. setDialog wraps each player in a PlayerOption that binds its coin
 * image and name view; tapping either toggles the selection and swaps the coin between a ticked
 * and a plain drawable. Send passes the selected players to the handler, then closes.
 */
package com.sylanix.apps.ludoorg.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogEmojiBinding
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData

class EmojiDialog(
    mContext: Context,
    private val binding: DialogEmojiBinding,
    theme: ThemeData? = null,
) : GameDialog(mContext, binding.root, theme) {

    /**
     * Pairs one player with its coin and name views and holds whether that player is picked; every
     * option starts selected.
     */
    data class PlayerOption(
        val playerData: PlayerData,
        var isSelected: Boolean = true,
        val imageView: ImageView,
        val nameView: TextView
    ) {
        fun prepare() {
            imageView.setImageResource(getCoinImageResource(playerData.color))
            nameView.text = playerData.name

            imageView.setOnClickListener { clicked() }
            nameView.setOnClickListener { clicked() }
        }

        /**
         * Redraws the coin right after flipping, so the tick always matches isSelected.
         */
        fun clicked() {
            isSelected = !isSelected
            imageView.setImageResource(getCoinImageResource(playerData.color))
        }

        /**
         * Chooses from color and current selection, e.g. Red while selected gives coin_red_tick,
         * and after one click gives coin_red.
         */
        fun getCoinImageResource(color: CoinType): Int =
            when (color) {
                CoinType.Green -> if (isSelected) R.drawable.coin_green_tick else R.drawable.coin_green
                CoinType.Red -> if (isSelected) R.drawable.coin_red_tick else R.drawable.coin_red
                CoinType.Blue -> if (isSelected) R.drawable.coin_blue_tick else R.drawable.coin_blue
                CoinType.Yellow ->
                    if (isSelected) R.drawable.coin_yellow_tick else R.drawable.coin_yellow
            }

    }

    //region Set Dialog
    fun setDialog(
        player1: PlayerData,
        player2: PlayerData,
        player3: PlayerData? = null,
        handler: (List<PlayerData>) -> Unit
    ) {
        val options = mutableListOf(
            PlayerOption(player1, isSelected = true, imageView = binding.imgCoin1, nameView = binding.playerName1Txt),
            PlayerOption(player2, isSelected = true, imageView = binding.imgCoin2, nameView = binding.playerName2Txt),
        )

        if (player3 != null) {
            options += PlayerOption(player3, isSelected = true, imageView = binding.imgCoin3, nameView = binding.playerName3Txt)
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space in the layout.
            binding.player3Layout.visibility = View.INVISIBLE
        }

        options.forEach { it.prepare() }

        with(binding) {
            dialogCloseBtn.buttonPress(context) {
                dismiss()
            }

            dialogSendBtn.buttonPress(context) {
                // Keeps list order, so deselecting only player2 hands [player1, player3] to the
                // handler; deselecting everyone hands an empty list.
                val selected: List<PlayerData> = options.filter { it.isSelected }.map { it.playerData }.toList()
                handler(selected)
                dismiss()
            }
            
            if (theme != null && theme.id != 0) {
                dialogCloseBtn.applyTheme(context, theme, "btn_close")
                dialogSendBtn.applyTheme(context, theme, "btn_send")
            }
        }

    }
    //endregion
}
