package com.sylanix.apps.ludoorg.game.actors

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.sylanix.apps.ludoorg.game.data.CoinType

/**
 * The country flag next to a player's avatar. Nothing is drawn until a flag region is set, as
 * the flag image arrives after the board is built.
 */
class PlayerFlag(val color: CoinType, private var region: TextureRegion?) : Actor() {

    fun setFlag(region: TextureRegion) {
        this.region = region
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        region?.let { batch?.draw(it, x, y, width, height) }
    }
}
