/*
 * Declares the callbacks through which board coin and dice events are reported, with the affected
 * cell given as a Rectangle where a position matters.
 */
package com.sylanix.games.ludo.main.utils;

import com.badlogic.gdx.math.Rectangle;
import com.sylanix.games.ludo.main.actors.GameCoin;

import java.util.List;

public interface IBoardListener {
	void coinReachedHome(Rectangle position);

	void coinEnteredSafeCell(Rectangle position);

	void coinIsStepped();

	void coinIsMoved(boolean isSelfPlayer, List<GameCoin> coins, boolean isLastUpdate);

	void diceIsRolled();

	void coinRetiredToLaunchPad(Rectangle Position);
}
