/*
 * Represents one player's four coins as a scene2d group. It keeps their cells in the shared
 * PlayerData, places the coin actors, animates moves and picks each coin's skin from the player's
 * emotion and from stacking. Each coin's cell number is 0 at its origin and 1 at its launch cell,
 * and the circle wraps from 53 back to 2 unless the move is flagged to enter the house. After
 * positions change, coinPlaced recomputes the barrier cells, the skins and the score. Rule checks
 * compare this player's cells with an opponent's by shifting one side by a gap pair (13/39, 26/26
 * or 39/13) chosen from the two colours. Moves run on a private TweenManager advanced from act,
 * and report each step and the finished move to the GameBoard.
 */
package com.sylanix.games.ludo.main.actors;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.sylanix.games.ludo.main.data.BoardCommand;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.utils.CoinAccessor;
import com.sylanix.games.ludo.main.utils.CoinFactory;
import com.sylanix.games.ludo.main.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own TweenCallback: onEvent is fired when the whole move timeline built in moveCoin
 * completes.
 */
public class GamePlayer extends Group implements TweenCallback {

    /**
     * Receives step and move notifications, and supplies game settings read here: coin moving
     * speed and whether star cells are enabled.
     */
    private final GameBoard gameBoard;
    /**
     * Holds the per-coin cell array that every rule check and skin choice reads; the index into
     * positions matches the index into gameCoins.
     */
    public final PlayerData data;

    public final GameCoin[] gameCoins;
    /**
     * The coin that moveCoin animates and that several position queries dereference, so it must be
     * set (by init or setCurrentCoin) before those are called.
     */
    private GameCoin currentCoin;
    /**
     * Recomputed by calculateScore on every coinPlaced; setPlayerWon sets 100 and
     * setPlayerNotPlaying sets 0.
     */
    private int score = 0;

    /**
     * Cells where at least two of this player's coins stand, rebuilt by updateBarriers; 0 means no
     * barrier in that slot.
     */
    public int barrier1Position = 0, barrier2Position = 0;

    private boolean hasCutOpponentCoins = false;

    private PlayerChatBubble chatBubble;
    /**
     * Selects which face skin coins get, both at rest and while moving.
     */
    private GameEmoticon.Emotion emotion;

    /**
     * Loaded in init for the player's colour, so they are null until init runs.
     */
    private TextureRegion coinNormalSkin, coinMovingSkin, coinMovingEmotedSkin, coinAngrySkin, coinBadSkin, coinHappySkin, coinSadSkin, coinCount2Skin, coinCount3Skin, coinCount4Skin;

    private PlayerLife playerLife;
	/**
	 * Owned by this player alone; its tweens advance only when act is called, so a detached group
	 * freezes its animation.
	 */
	private final TweenManager tweenManager;

	private final Rectangle boardRect;

    public GamePlayer (GameBoard gameBoard, PlayerData playerData, Rectangle boardRect) {

        this.gameBoard = gameBoard;
        this.data = playerData;
		// Stored as a new Rectangle with the same values, so later changes to the caller's
		// rectangle do not move this player's layout.
		this.boardRect = new Rectangle(boardRect.x, boardRect.y, boardRect.width, boardRect.height);

        gameCoins = new GameCoin[4];

        emotion = GameEmoticon.Emotion.NORMAL;
        playerLife = new PlayerLife(boardRect.width, boardRect.height, data.coinType);
		// Tween accessors are registered globally by class, so each player construction registers
		// the same GameCoin mapping again.
		Tween.registerAccessor(GameCoin.class, new CoinAccessor());
		tweenManager = new TweenManager();
    }

    /**
     * Must run before placeCoins, moveCoin or any skin change, since it creates the coins and
     * loads the textures they use.
     */
    public void init(boolean showChatBubble) {

        // Falls back to blue for any coin type not listed in the switch.
        String coinColor = "blue";

        switch (data.coinType) {

            case RED:
                coinColor = "red";
                break;

            case GREEN:
                coinColor = "green";
                break;

            case YELLOW:
                coinColor = "yellow";
                break;

            case BLUE:
                coinColor = "blue";
                break;
        }

        coinNormalSkin = ImageLoader.getTexture("coin_"+ coinColor);
		coinMovingSkin = ImageLoader.getTexture("coin_"+ coinColor +"_shadowed");
		coinMovingEmotedSkin = ImageLoader.getTexture("coin_"+ coinColor +"_moving");
		coinAngrySkin = ImageLoader.getTexture("coin_"+ coinColor +"_angry");
		coinBadSkin = ImageLoader.getTexture("coin_"+ coinColor +"_bad");
		coinHappySkin = ImageLoader.getTexture("coin_"+ coinColor +"_happy");
		coinSadSkin = ImageLoader.getTexture("coin_"+ coinColor +"_sad");
		coinCount2Skin = ImageLoader.getTexture("coin_"+ coinColor +"_two");
		coinCount3Skin = ImageLoader.getTexture("coin_"+ coinColor +"_three");
		coinCount4Skin = ImageLoader.getTexture("coin_"+ coinColor +"_four");

		// Coins are square at 7.5% of the board width; for example a board 800 wide gives coins 60
		// by 60.
		float size = boardRect.getWidth() * 0.075f;

		for(int coinIndex = 0; coinIndex < 4; coinIndex++) {

			GameCoin coin = new GameCoin(coinNormalSkin, coinIndex, data.coinType);
			// Set before offsetBoardCommand, which centres using currentCoin's width, so the first
			// coin is centred using its own new size.
			currentCoin = coin;
			coin.setSize(size, size);

			BoardCommand boardCommand;
			// A cell of 0 maps to the coin's own origin slot (which depends on the coin index);
			// any other cell maps to a shared board cell for this colour.
			if(data.positions[coinIndex] == 0)
				boardCommand = CoinFactory.getCoinOrigin(data.coinType, coinIndex);
			else
				boardCommand = CoinFactory.getBoardCommand(data.coinType, data.positions[coinIndex]);

			// Shifts the cell centre to the coin's lower-left corner so the coin appears centred
			// on the cell.
			offsetBoardCommand(boardCommand);
			coin.setPosition(boardCommand.targetX, boardCommand.targetY);

			gameCoins[coinIndex] = coin;
			addActor(coin);
		}

		// The chat bubble exists only when init is given true; showChatBubble and hideChatBubble
		// add and remove this same object.
		if(showChatBubble) {
			chatBubble = new PlayerChatBubble(data.coinType);
			Vector2 origin = CoinFactory.getChatBubbleOrigin(data.coinType);
			chatBubble.setPosition(origin.x, origin.y);
			chatBubble.setSize(size * 1.33f);
		}
        
		// Derives barriers, stacked skins and score from the positions just restored.
		coinPlaced();
    }

	/**
	 * Stops every running move timeline; callbacks of killed tweens do not fire, so the GameBoard
	 * gets no completion for an interrupted move.
	 */
	public void killTweens() {
		tweenManager.killAll();
	}

	/**
	 * Snaps every coin actor to the cell in data.positions without animation, then refreshes
	 * barriers, skins and score; useful after positions are changed outside moveCoin.
	 */
	public void placeCoins() {

		for(int coinIndex = 0; coinIndex < 4; coinIndex++) {

			GameCoin coin = gameCoins[coinIndex];

			BoardCommand boardCommand;
			if(data.positions[coinIndex] == 0)
				boardCommand = CoinFactory.getCoinOrigin(data.coinType, coinIndex);
			else
				boardCommand = CoinFactory.getBoardCommand(data.coinType, data.positions[coinIndex]);

			offsetBoardCommand(boardCommand);
			coin.setPosition(boardCommand.targetX, boardCommand.targetY);
		}

		coinPlaced();
	}

    public void addLife() {
        addActor(playerLife);
    }

    public void showChatBubble() {
        addActor(chatBubble);
    }

    public void hideChatBubble() {
        removeActor(chatBubble);
    }

	@Override
	public void act(float delta) {
		super.act(delta);
		tweenManager.update(delta);
	}

    public void setConnecting() {
        playerLife.setConnecting();
    }

    public void setConnected(int lifeCount) {
        playerLife.setConnected(lifeCount);
    }

    public void lifeLost(int lifeIndex) {
        // Guarded because the life indicator may be absent; the other life methods call it
        // directly.
        if(playerLife != null)
            playerLife.lifeLost(lifeIndex);
    }

    /**
     * Counts cells 1 to 58 as on the board: 0 is the origin, and 59 and above are excluded.
     */
    public boolean hasCoinsOnBoard() {
        for (int position : data.positions)
            if (position > 0 && position < 59)
                return true;
        return false;
    }

    /**
     *
     * @param coinIndex This is the index of the coin for which player is to check other coins are in home junction position.
     * @return true for the coin pair covering the home junction entry points, else false.
     */
	public boolean areCoinsInHomeJunction(int coinIndex) {
        // Cells 1 and 53 are treated as one junction, so a coin on either one pairs with another
        // coin on the other; any other cell returns false.
        if (data.positions[coinIndex] == 1) {
            for (int ci = 0; ci < data.positions.length; ci++)
                if (ci != coinIndex && data.positions[ci] == 53)
                    return true;
        } else if (data.positions[coinIndex] == 53) {
            for (int ci = 0; ci < data.positions.length; ci++)
                if (ci != coinIndex && data.positions[ci] == 1)
                    return true;
        }
        return false;
    }

    //Call the below method to verify whether the player has cut the opponent coins at any previous turn.
    public boolean hasCutOpponentCoinsOnce() {
        return hasCutOpponentCoins;
    }

    public void opponentCoinsGotCut() {
        hasCutOpponentCoins = true;
    }

    /**
     * Returns the first coin index standing on the cell, or -1 if none; passing 0 finds the first
     * coin still at its origin.
     */
    public int getIndexOfCoinAt(int boardIndex) {
		for (int coinIndex = 0; coinIndex < data.positions.length; coinIndex++){
			if (data.positions[coinIndex] == boardIndex) {
				return coinIndex;
			}
		}
        return -1;
    }

    public void setPlayerNotPlaying() {

		// Marks the seat empty before resetting coins, score and emotion.
		data.type = GameData.PlayerType.NONE;
		data.status = GameData.PlayerStatus.NOT_PLAYING;

        // Retiring every coin sets all positions to 0 and moves the actors to their origin slots.
        for(int coinCommand = 0; coinCommand < data.positions.length; coinCommand++)
            retireCoin(coinCommand);

        score = 0;

        // Resets the emotion, which also re-skins every coin through setCoinsSkin.
        setPlayerNormal();
    }

    public void setAllLifesLost() {
        if(playerLife != null) {
            playerLife.allLifesLost();
        }
    }

    public void changeToOffline() {

        // A seat with type NONE stays NONE; otherwise the local player becomes a PLAYER and an
        // opponent is handed to SYSTEM control.
        if(data.type != GameData.PlayerType.NONE) {

            if(data.status == GameData.PlayerStatus.SELF)
                data.type = GameData.PlayerType.PLAYER;
            else if(data.status == GameData.PlayerStatus.OPPONENT)
                data.type = GameData.PlayerType.SYSTEM;
        }
    }

    public int getCurrentCoinPosition() {
        // Gives the same value as getCurrentCoinBoardPosition.
        return data.positions[currentCoin.getIndex()];
    }

	public int getCurrentCoinIndex() {

    	// Finds the index by identity among the four coins; returns -1 when no current coin is
    	// set.
    	if(currentCoin != null) {

    		for(int index = 0; index < 4; index++) {

				if(gameCoins[index] == currentCoin) {

					return index;
				}
			}
		}

    	return -1;
    }

    /**
     *
     * @param coinIndex If you pass the coin index -1, then it will find coins that can be moved and pick first one from it as current coin.
     *                  If you pass the target coin index, then it will be set as current coin.
     */
    public void setCurrentCoin(int coinIndex, boolean firstRoll, int steps) {
		// An index outside 0..3 (such as -1) asks the data for movable coins and takes the first;
		// if none can move, coin 0 becomes current so currentCoin is not left null.
		if(coinIndex > -1 && coinIndex < gameCoins.length)
            currentCoin = gameCoins[coinIndex];
        else {
            List<Integer> moveableCoinIndecies = data.getMovableCoinIndices(firstRoll, steps);

            if(moveableCoinIndecies.size() > 0) {
                currentCoin = gameCoins[moveableCoinIndecies.get(0)];
            } else {
                currentCoin = gameCoins[0];
            }
        }
    }

    /**
     *
     * @param diceValue Steps to move
     * @param coinForcedToEnterHouse Flag to indicate if the coin might have a chance to enter the house.
     */
    public void moveCoin(final int diceValue, final boolean coinForcedToEnterHouse) {

        //Need this to move the current coin to top layer
		removeActor(currentCoin);
        addActor(currentCoin);

        // A coin at its origin does not walk: it jumps straight to cell 1 without a tween, and the
        // dice value is not used.
        if(getCurrentCoinBoardPosition() == 0) {
            //This is to launch first coin
            launchCurrentCoinOnBoard();
        } else {

			// Gets one command per cell between the current cell and current plus dice, using the
			// house flag to choose between the house path and wrapping the circle.
			List<BoardCommand> boardCommandList = CoinFactory.getBoardCommands(data.coinType, getCurrentCoinBoardPosition(), getCurrentCoinBoardPosition() + diceValue, coinForcedToEnterHouse);
            Timeline timeline = Timeline.createSequence();

            BoardCommand boardCommand;

            // Each step pushes two tweens in sequence: a walk to the cell, then a 0.01-second hold
            // on the same spot used only to switch the skin back to moving.
            for(int index = 0; index < boardCommandList.size(); index++) {

                boardCommand = boardCommandList.get(index);
                offsetBoardCommand(boardCommand);

                // Tween type 1 of CoinAccessor with two targets, lasting the game's configured
                // coin speed; its callback fires when the coin reaches the cell.
                timeline.push(Tween.to(currentCoin, 1, gameBoard._game.data.coinMovingSpeed).target(boardCommand.targetX, boardCommand.targetY).setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {

						// The cell index is advanced once per arrival, so after the last step
						// data.positions holds the destination and the GameBoard has been told of
						// each step.
						stepCurrentCoinCellIndex(coinForcedToEnterHouse);
						setEmotionalSkin(currentCoin);
                    }
                }));

				// Runs after the arrival callback set the resting face, so between steps the coin
				// shows the plain or emoted moving skin depending on the current emotion.
				timeline.push(Tween.to(currentCoin, 1, 0.01f).target(boardCommand.targetX, boardCommand.targetY).setCallback(new TweenCallback() {
					@Override
					public void onEvent(int i, BaseTween<?> baseTween) {
						if(emotion == GameEmoticon.Emotion.NORMAL)
							currentCoin.setSkin(coinMovingSkin);
						else
							currentCoin.setSkin(coinMovingEmotedSkin);
					}
				}));
            }

            // The completion callback is this player, whose onEvent finishes the move after the
            // final step.
            timeline.setCallback(this);
			timeline.start(tweenManager);
        }
    }

    /**
     * Unlike getCurrentCoinDisplaySkin, this leaves the coin's skin unchanged when the emotion
     * matches no case.
     */
    private void setEmotionalSkin(GameCoin coin) {

		switch (emotion) {

			case NORMAL:
				coin.setSkin(coinNormalSkin);
				break;

			case ANGRY:
				coin.setSkin(coinAngrySkin);
				break;

			case BAD:
				coin.setSkin(coinBadSkin);
				break;

			case HAPPY:
				coin.setSkin(coinHappySkin);
				break;

			case SAD:
				coin.setSkin(coinSadSkin);
				break;
		}
	}

    /**
     * Counts, for each coin, the coins on its cell including itself, with 1 and 53 treated as the
     * same cell and origin coins ignored. For example, with positions {1, 53, 10, 0}, coins 0 and
     * 1 count 2 and get the two-stack skin, coin 2 counts 1 and gets the emotion skin, and coin 3
     * counts 0 and gets the emotion skin.
     */
    private void setCoinsSkin() {

		for(int coinIndex = 0; coinIndex < data.positions.length; coinIndex++) {

			int counter = 0;
			for(int counterIndex = 0; counterIndex < data.positions.length; counterIndex++) {

				// The check for a non-zero cell keeps coins at their origin from ever showing a
				// stack count.
				if(data.positions[coinIndex] != 0 && (data.positions[coinIndex] == data.positions[counterIndex] || (data.positions[coinIndex] == 1 && data.positions[counterIndex] == 53) || (data.positions[coinIndex] == 53 && data.positions[counterIndex] == 1)))
					counter++;
			}

			TextureRegion skin;

			switch (counter) {

				case 2:
					skin = coinCount2Skin;
					break;

				case 3:
					skin = coinCount3Skin;
					break;

				case 4:
					skin = coinCount4Skin;
					break;

				default:
					skin = getCurrentCoinDisplaySkin();
			}

			gameCoins[coinIndex].setSkin(skin);
		}
    }

	/**
	 * Used for coins that are not stacked, so a lone coin's face follows the player's emotion; any
	 * unmatched emotion falls back to the normal skin.
	 */
	private TextureRegion getCurrentCoinDisplaySkin() {

		switch (emotion) {

			case NORMAL:
				return coinNormalSkin;

			case ANGRY:
				return coinAngrySkin;

			case BAD:
				return coinBadSkin;

			case HAPPY:
				return coinHappySkin;

			case SAD:
				return coinSadSkin;
		}

		return coinNormalSkin;
	}

    /**
     * Rebuilds both barrier cells from scratch. Each coin that shares its cell with another coin
     * (1 and 53 count as shared) sets barrier1 if empty, or else barrier2 when its cell differs
     * from barrier1. For example, {10, 10, 25, 25} gives barrier1 10 and barrier2 25.
     */
    private void updateBarriers() {

        barrier1Position = 0;
        barrier2Position = 0;

        for(int coinIndex = 0; coinIndex < data.positions.length; coinIndex++) {

            int counter = 0;
			for(int counterIndex = 0; counterIndex < data.positions.length; counterIndex++) {

                // Excludes the coin itself, unlike setCoinsSkin, so a lone coin gives a counter of
                // 0.
                if(coinIndex != counterIndex && (data.positions[coinIndex] == data.positions[counterIndex] || (data.positions[coinIndex] == 1 && data.positions[counterIndex] == 53) || (data.positions[coinIndex] == 53 && data.positions[counterIndex] == 1)))
                    counter++;
            }

            if(counter > 0) {

                // Two coins standing together at the origin assign 0, which leaves barrier1 empty
                // and does not block a later real barrier from taking the slot.
                if(barrier1Position == 0) {
                    barrier1Position = data.positions[coinIndex];
                } else if(barrier1Position != data.positions[coinIndex])
                    barrier2Position = data.positions[coinIndex];
            }
        }
    }

    /**
     * Tells whether an opponent coin moving by the given dice value would pass over or land on one
     * of this player's barriers; either barrier is enough.
     */
    public boolean areYouBlockingACoin(GameData.CoinType opponentCoinColor, int opponentCoinPosition, int opponentThrownDiceValue) {

    	// Returns early when both slots are empty; a single empty slot is also rejected inside
    	// areCellsBlocking, since it rejects cells of 0.
    	if(barrier1Position == 0 && barrier2Position == 0) {
    		//There are no barriers exist in your coins, so you may not block any of his.
    		return false;
		}

        // The gap pair depends on seat distance in the order red, green, yellow, blue: the next
        // colour uses 13/39, the opposite colour 26/26 and the previous colour 39/13. The same
        // tables repeat in every comparison below.
        switch (data.coinType) {

            case RED:

                switch (opponentCoinColor) {

                    case GREEN:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39);

                    case YELLOW:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26);

                    case BLUE:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13);
                }

                break;

            case GREEN:

                switch (opponentCoinColor) {

                    case RED:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13);

                    case YELLOW:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39);

                    case BLUE:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26);
                }

                break;

            case YELLOW:

                switch (opponentCoinColor) {

                    case RED:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26);

                    case GREEN:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13);

                    case BLUE:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39);
                }

                break;

            case BLUE:

                switch (opponentCoinColor) {

                    case RED:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 13, 39);

                    case GREEN:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 26, 26);

                    case YELLOW:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, opponentThrownDiceValue, 39, 13);
                }
        }

        return false;
    }

    /**
     * Tells whether an opponent coin currently stands exactly on one of this player's barrier
     * cells, after mapping both into one frame.
     */
    public boolean areYouBlockingACoin(GameData.CoinType opponentCoinColor, int opponentCoinPosition) {

		if(barrier1Position == 0 && barrier2Position == 0) {
			//There are no barriers exist in your coins, so you may not block any of his.
			return false;
		}

        switch (data.coinType) {

            case RED:

                switch (opponentCoinColor) {

                    case GREEN:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, 13, 39);

                    case YELLOW:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, 26, 26);

                    case BLUE:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, 39, 13);
                }

                break;

            case GREEN:

                switch (opponentCoinColor) {

                    case RED:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, 39, 13);

                    case YELLOW:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, 13, 39);

                    case BLUE:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, 26, 26);
                }

                break;

            case YELLOW:

                switch (opponentCoinColor) {

                    case RED:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, 26, 26);

                    case GREEN:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, 39, 13);

                    case BLUE:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, 13, 39);
                }

                break;

            case BLUE:

                switch (opponentCoinColor) {

                    case RED:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 13, 39) || areCellsBlocking(barrier2Position, opponentCoinPosition, 13, 39);

                    case GREEN:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 26, 26) || areCellsBlocking(barrier2Position, opponentCoinPosition, 26, 26);

                    case YELLOW:
                        return areCellsBlocking(barrier1Position, opponentCoinPosition, 39, 13) || areCellsBlocking(barrier2Position, opponentCoinPosition, 39, 13);
                }
        }

        return false;
    }

    /**
     * Collects the opponent's coins that share the current coin's cell, giving the list of coins
     * this move would cut.
     */
    public List<GameCoin> getOverlappingOpponentCoins(GamePlayer opponent, boolean neverCutBarriers) {

        List<GameCoin> coins = new ArrayList<>();

        switch (data.coinType) {

            case RED:

                switch (opponent.data.coinType) {

                    case GREEN:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 13, 39, neverCutBarriers);
                        break;

                    case YELLOW:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 26, 26, neverCutBarriers);
                        break;

                    case BLUE:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 39, 13, neverCutBarriers);
                        break;
                }

                break;

            case GREEN:

                switch (opponent.data.coinType) {

                    case RED:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 39, 13, neverCutBarriers);
                        break;

                    case YELLOW:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 13, 39, neverCutBarriers);
                        break;

                    case BLUE:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 26, 26, neverCutBarriers);
                        break;
                }

                break;

            case YELLOW:

                switch (opponent.data.coinType) {

                    case RED:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 26, 26, neverCutBarriers);
                        break;

                    case GREEN:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 39, 13, neverCutBarriers);
                        break;

                    case BLUE:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 13, 39, neverCutBarriers);
                        break;
                }

                break;

            case BLUE:

                switch (opponent.data.coinType) {

                    case RED:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 13, 39, neverCutBarriers);
                        break;

                    case GREEN:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 26, 26, neverCutBarriers);
                        break;

                    case YELLOW:
                        addOverlappingCoinsForCurrentCoin(opponent, coins, 39, 13, neverCutBarriers);
                        break;
                }

                break;
        }

        return coins;
    }

    /**
     * Skips opponent coins at their origin, on a cell whose remainder mod 13 is 1 (1, 14, 27, 40,
     * 53), and on cells 12, 25, 38 and 51 when star cells are enabled.
     */
    private void addOverlappingCoinsForCurrentCoin(GamePlayer opponent, List<GameCoin> coins, int initialCoinsGap, int opponentInvertedGap, boolean neverCutBarriers) {

        for (int coinCommand = 0; coinCommand < opponent.data.positions.length; coinCommand++) {

            if (opponent.data.positions[coinCommand] > 0) {

                if(opponent.data.positions[coinCommand] % 13 != 1 && !(gameBoard._game.data.areStarCellsEnabled && opponent.data.positions[coinCommand] % 13 == 12)) {

                    // Uses the opponent's own barrier cells through opponent.isCoinOnBarrier, so
                    // paired opponent coins are kept out of the list only when neverCutBarriers is
                    // true.
                    if(!(neverCutBarriers && opponent.isCoinOnBarrier(opponent.data.positions[coinCommand]))) {

                        // Reads the current coin's cell from data, so this must run after the move
                        // has updated positions.
                        if (areCellsOverlapping(data.positions[currentCoin.getIndex()], opponent.data.positions[coinCommand], initialCoinsGap, opponentInvertedGap))
                            coins.add(opponent.gameCoins[coinCommand]);
                    }
                }
            }
        }
    }

    /**
     * Like getOverlappingOpponentCoins but for any given own cell, and stops at the first match
     * instead of collecting.
     */
    public boolean canOpponentCoinBeCut(GamePlayer opponent, int coinCellPosition, boolean neverCutBarriers) {

        switch (data.coinType) {

            case RED:

                switch (opponent.data.coinType) {

                    case GREEN:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 13, 39, neverCutBarriers);

                    case YELLOW:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 26, 26, neverCutBarriers);

                    case BLUE:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 39, 13, neverCutBarriers);
                }

                break;

            case GREEN:

                switch (opponent.data.coinType) {

                    case RED:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 39, 13, neverCutBarriers);

                    case YELLOW:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 13, 39, neverCutBarriers);

                    case BLUE:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 26, 26, neverCutBarriers);
                }

                break;

            case YELLOW:

                switch (opponent.data.coinType) {

                    case RED:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 26, 26, neverCutBarriers);

                    case GREEN:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 39, 13, neverCutBarriers);

                    case BLUE:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 13, 39, neverCutBarriers);
                }

                break;

            case BLUE:

                switch (opponent.data.coinType) {

                    case RED:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 13, 39, neverCutBarriers);

                    case GREEN:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 26, 26, neverCutBarriers);

                    case YELLOW:
                        return isOpponentCoinOverlapping(opponent, coinCellPosition, 39, 13, neverCutBarriers);
                }

                break;
        }

        return false;
    }

    /**
     * Applies the same exclusions as addOverlappingCoinsForCurrentCoin, but as early continues.
     */
    private boolean isOpponentCoinOverlapping(GamePlayer opponent, int coinCellPosition, int initialCoinsGap, int opponentInvertedGap, boolean neverCutBarriers) {

        for(int coinCommand = 0; coinCommand < opponent.data.positions.length; coinCommand++) {

            if(opponent.data.positions[coinCommand] > 0) {

                if(opponent.data.positions[coinCommand] % 13 == 1)
					continue;
                if(gameBoard._game.data.areStarCellsEnabled && opponent.data.positions[coinCommand] % 13 == 12)
					continue;
				if(neverCutBarriers && opponent.isCoinOnBarrier(opponent.data.positions[coinCommand]))
					continue;

                if(areCellsOverlapping(coinCellPosition, opponent.data.positions[coinCommand], initialCoinsGap, opponentInvertedGap))
                    return true;
            }
        }

		return false;
    }

	/**
	 * Meant to be called on the coin's owner; a cell of 0 would match an empty barrier slot, so
	 * callers pass only cells above 0.
	 */
	private boolean isCoinOnBarrier(int coinCell) {

    	return (coinCell == barrier1Position || coinCell == barrier2Position);
	}

    /**
     * Tells whether an opponent coin lies behind the given cell within the opponent's dice value,
     * so it could land on it.
     */
    public boolean canOpponentCoinsCut(PlayerData opponent, int coinCellPosition, int thrownDiceValue) {

        // A cell whose remainder mod 13 is 1 returns false before any opponent coin is looked at;
        // star cells are not excluded here.
        if(coinCellPosition % 13 == 1)
			return false;

        switch (data.coinType) {

            case RED:

                switch (opponent.coinType) {

                    case GREEN:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);

                    case YELLOW:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);

                    case BLUE:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);
                }

                break;

            case GREEN:

                switch (opponent.coinType) {

                    case RED:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);

                    case YELLOW:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);

                    case BLUE:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);
                }

                break;

            case YELLOW:

                switch (opponent.coinType) {

                    case RED:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);

                    case GREEN:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);

                    case BLUE:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);
                }

                break;

            case BLUE:

                switch (opponent.coinType) {

                    case RED:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);

                    case GREEN:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);

                    case YELLOW:
                        return areCellsOverlappingWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);
                }
        }

        return false;
    }

    /**
     * Returns true as soon as one opponent coin off its origin can reach the cell; opponent coins
     * at 53 or beyond are rejected inside the helper.
     */
    private boolean areCellsOverlappingWithGivenSteps(PlayerData opponent, int coinCellPosition, int thrownDiceValue, int initialCoinsGap, int opponentInvertedGap) {

        for(int ci = 0; ci < opponent.positions.length; ci++) {

            if(opponent.positions[ci] > 0) {

                if(isCellOverlappingWithGivenSteps(coinCellPosition, opponent.positions[ci], thrownDiceValue, initialCoinsGap, opponentInvertedGap))
                    return true;
            }
        }

		return false;
    }

    /**
     * The opposite direction of canOpponentCoinsCut: tells whether an opponent coin lies ahead of
     * the given cell within this player's dice value.
     */
    public boolean canChaseOpponentCoins(PlayerData opponent, int coinCellPosition, int thrownDiceValue) {

        switch (data.coinType) {

            case RED:

                switch (opponent.coinType) {

                    case GREEN:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);

                    case YELLOW:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);

                    case BLUE:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);
                }

                break;

            case GREEN:

                switch (opponent.coinType) {

                    case RED:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);

                    case YELLOW:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);

                    case BLUE:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);
                }

                break;

            case YELLOW:

                switch (opponent.coinType) {

                    case RED:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);

                    case GREEN:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);

                    case BLUE:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);
                }

                break;

            case BLUE:

                switch (opponent.coinType) {

                    case RED:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 13, 39);

                    case GREEN:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 26, 26);

                    case YELLOW:
                        return canCellOverlapWithGivenSteps(opponent, coinCellPosition, thrownDiceValue, 39, 13);
                }
        }

        return false;
    }

    /**
     * Checks each opponent coin not at its origin with the five-argument overload of the same name
     * and stops at the first match.
     */
    private boolean canCellOverlapWithGivenSteps(PlayerData opponent, int coinCellPosition, int thrownDiceValue, int initialCoinsGap, int opponentInvertedGap) {

        for(int ci = 0; ci < opponent.positions.length; ci++) {

            if(opponent.positions[ci] > 0) {

                if(canCellOverlapWithGivenSteps(coinCellPosition, opponent.positions[ci], thrownDiceValue, initialCoinsGap, opponentInvertedGap))
                    return true;
            }
        }

		return false;
    }

    /**
     * Sends one coin to its origin slot at once and returns it; barriers, skins and score are not
     * refreshed here, so callers follow with coinPlaced or placeCoins.
     */
    public GameCoin retireCoin(int coinIndex) {

        GameCoin retiredCoin = gameCoins[coinIndex];
        data.positions[coinIndex] = 0;

		BoardCommand boardCommand = CoinFactory.getCoinOrigin(data.coinType, coinIndex);
		offsetBoardCommand(boardCommand);
		retiredCoin.setPosition(boardCommand.targetX, boardCommand.targetY);

        return retiredCoin;
    }

    /**
     * Puts the current coin on cell 1, refreshes state and at once reports a finished move that
     * neither won the game nor reached cell 59.
     */
    private void launchCurrentCoinOnBoard() {

        data.positions[currentCoin.getIndex()] = 1;

		BoardCommand boardCommand = new BoardCommand();
		CoinFactory.setBoardCommand(1, data.coinType, boardCommand);
		offsetBoardCommand(boardCommand);
		currentCoin.setPosition(boardCommand.targetX, boardCommand.targetY);

        coinPlaced();
        gameBoard.playerCoinMoved(false, false);
    }

	/**
	 * Uses the current coin's width for both axes, so it depends on coins being square, all the
	 * same size, and on currentCoin being set. For example, a target of (300, 200) with 60-wide
	 * coins becomes (270, 170).
	 */
	private void offsetBoardCommand(BoardCommand boardCommand) {

		boardCommand.targetX -= (currentCoin.getWidth() * 0.5f);
		boardCommand.targetY -= (currentCoin.getWidth() * 0.5f);
	}

    public void checkPlayerWinning() {
		// Marks the win only when the data reports it; otherwise nothing changes.
		if(data.hasPlayerWon())
        	setPlayerWon();
    }

    public void setPlayerWon() {

        // Set to 100, above the 99 cap in calculateScore, so a won player outranks any player
        // still playing; a later coinPlaced would overwrite it.
        score = 100;

        data.status = GameData.PlayerStatus.WON;
		data.type = GameData.PlayerType.NONE;
    }

	public int getScore() {
		return score;
	}

    public GameData.CoinType getPlayerCoinType() {
        return data.coinType;
    }

    public String getPlayerName() {
        return data.name;
    }

	public int getCurrentCoinBoardPosition() {
        return data.positions[currentCoin.getIndex()];
    }

	public Rectangle getCurrentCoinBoardBounds() {
        // Returns a new rectangle each call, so callers may change it freely.
        return new Rectangle(currentCoin.getX(), currentCoin.getY(), currentCoin.getWidth(), currentCoin.getHeight());
    }

	private void stepCurrentCoinCellIndex(boolean coinForcedToEnterHouse) {

		// Notifies the board before the cell index changes, so during that call the index still
		// holds the cell before this step.
		gameBoard.playerCoinStepped();

		// With the house flag set, the cell rises past 53 into the house cells; without it, 53
		// wraps to 2, since cell 1 is only the launch cell.
		if(coinForcedToEnterHouse) {
			data.positions[currentCoin.getIndex()] = data.positions[currentCoin.getIndex()] + 1;
		} else {
			if(data.positions[currentCoin.getIndex()] == 53)	//End of the circle
				data.positions[currentCoin.getIndex()] = 2;
			else
				data.positions[currentCoin.getIndex()] = data.positions[currentCoin.getIndex()] + 1;
		}
	}

    @Override
    public void onEvent(int type, BaseTween<?> source) {
        // Ignores the event type and source; with the default trigger it is reached once, when the
        // whole timeline has completed.
        coinMoveEventCompleted();
    }

    private void coinMoveEventCompleted() {

        coinPlaced();

        int coinHomeTotal = 0;
        for(int coinIndex = 0; coinIndex < data.positions.length; coinIndex++)
            coinHomeTotal += data.positions[coinIndex];

        // A cell sum of 236 is what all four coins standing at 59 give, and it is reported as the
        // game being finished for this player; the second flag says whether the moved coin reached
        // 59.
        if(coinHomeTotal == 236) {
            gameBoard.playerCoinMoved(true, getCurrentCoinBoardPosition() == 59);
        } else
            gameBoard.playerCoinMoved(false, getCurrentCoinBoardPosition() == 59);
    }

	/**
	 * The order matters because setCoinsSkin does not depend on barriers but callers rely on all
	 * three being current together after any move.
	 */
	public void coinPlaced() {

		updateBarriers();
		setCoinsSkin();
		calculateScore();
	}

    //Score is derived from the sum of the coin positions, capped at 99.
    private void calculateScore() {
		score = 0;
		for(int rawScore : data.positions)
			score += rawScore;
		// Scales the cell sum by 0.4237, rounds up and caps at 99. For example, {20, 10, 0, 0}
		// sums to 30, times 0.4237 is 12.71, so the score is 13; all coins at 59 give 236, about
		// 99.99, so the rounded 100 is capped at 99.
		score = Math.min(99, (int) Math.ceil(score * 0.4237f));
    }

    /**
     * Setters for the player emotions.
     */
    public void setPlayerHappy() {
        setPlayerEmotion(GameEmoticon.Emotion.HAPPY);
    }

    public void setPlayerSad() {
        setPlayerEmotion(GameEmoticon.Emotion.SAD);
    }

    public void setPlayerAngry() {
        setPlayerEmotion(GameEmoticon.Emotion.ANGRY);
    }

    public void setPlayerBad() {
        setPlayerEmotion(GameEmoticon.Emotion.BAD);
    }

    public void setPlayerNormal() {
        setPlayerEmotion(GameEmoticon.Emotion.NORMAL);
    }

    private void setPlayerEmotion(GameEmoticon.Emotion emotion) {

        // Stored first so the skin lookups below read the new emotion.
        this.emotion = emotion;

        for(GameCoin coin : gameCoins)
            setEmotionalSkin(coin);

        // Runs after the per-coin emotion skins, so coins sharing a cell keep their stack-count
        // skin regardless of emotion.
        setCoinsSkin();
    }

    /**
     * Data method interactions.
     */

    public boolean isAvailable() {
    	// These delegate straight to PlayerData without touching actors or derived state.
    	return data.isAvailable();
	}

	public boolean isPlaying() {
        return data.isPlaying();
    }

    public boolean wasPlaying() {
    	return data.wasPlaying();
	}

    public boolean hasWon() {
        return data.hasWon();
    }

    public boolean isPlayerSelf() {
        return data.isPlayerSelf();
    }

    public boolean isPlayerOpponent() {
		return data.isPlayerOpponent();
	}

    public boolean isPlayerTypePlayer() {
        return data.isPlayerTypePlayer();
    }

    public int getBarrierCell1BoardIndex() {
        return barrier1Position;
    }

    public void setBarrierCell1BoardIndex(int cellBoardIndex) {
        // These setters bypass updateBarriers, and the next coinPlaced replaces whatever they
        // store.
        this.barrier1Position = cellBoardIndex;
    }

    public int getBarrierCell2BoardIndex() {
        return barrier2Position;
    }

    public void setBarrierCell2BoardIndex(int cellBoardIndex) {
        this.barrier2Position = cellBoardIndex;
    }

    /**
     * Utility methods.
     */
    private boolean areCellsBlocking(int fixedCell, int givenCell, int initialCoinsGap, int opponentInvertedGap) {

        // Cells outside 1 to 53 never block. givenCell is the opponent's cell and fixedCell this
        // player's barrier; one side is shifted into the other's frame. For example, a red barrier
        // at 20 with green at 33 (gaps 13/39) gives 33 - 13 = 20, a match; green at 5 against a
        // red barrier at 44 gives 44 - 39 = 5, also a match.
        if(fixedCell > 53 || givenCell > 53 || fixedCell <= 0 || givenCell <= 0)
            return false;

        if(givenCell > initialCoinsGap)
            givenCell = givenCell - initialCoinsGap;
        else
            fixedCell = fixedCell - opponentInvertedGap;

        return givenCell == fixedCell;
    }

    /**
     * Compares a moving opponent coin with one barrier cell, using the same shifting as the
     * four-argument form.
     */
    private boolean areCellsBlocking(int fixedCell, int givenCell, int diceValue, int initialCoinsGap, int opponentInvertedGap) {

        if(fixedCell > 53 || givenCell > 53 || fixedCell <= 0 || givenCell <= 0)
            return false;

		// Decides the frame from where the move would end rather than where the coin starts.
		if(givenCell + diceValue > initialCoinsGap)
			givenCell = givenCell - initialCoinsGap;
		else
			fixedCell = fixedCell - opponentInvertedGap;

		// True when the barrier lies in the stretch the coin covers, from its start up to just
		// before start plus dice. For example, with gaps 13/39, a red barrier at 20 and green at
		// 30 rolling 4: 30 - 13 = 17, and 17 <= 20 < 21, so the move is blocked.
		return (givenCell <= fixedCell && givenCell + diceValue > fixedCell);
    }

	/**
	 * Cells of 53 and above never overlap. For example, with gaps 13/39, a red coin at 20 overlaps
	 * green at 33 (33 - 13 = 20), and a red coin at 44 overlaps green at 5 (44 - 39 = 5).
	 */
	private boolean areCellsOverlapping(int currentCoinCellPosition, int opponentCoinCellPosition, int initialCoinsGap, int opponentInvertedGap) {

		if(currentCoinCellPosition >= 53 || opponentCoinCellPosition >= 53)
			return false;

		if(opponentCoinCellPosition > initialCoinsGap)
			return opponentCoinCellPosition - initialCoinsGap == currentCoinCellPosition;
		else
			return opponentCoinCellPosition == currentCoinCellPosition - opponentInvertedGap;
	}

	private boolean canCellOverlapWithGivenSteps(int currentCoinCellPosition, int opponentCoinCellPosition, int diceValue, int initialCoinsGap, int opponentInvertedGap) {

		if(currentCoinCellPosition >= 53 || opponentCoinCellPosition >= 53)
			return false;

		// Uses >= here, so an opponent exactly on the gap cell is shifted to 0.
		if(opponentCoinCellPosition >= initialCoinsGap)
			opponentCoinCellPosition = opponentCoinCellPosition - initialCoinsGap;
		else
			currentCoinCellPosition = currentCoinCellPosition - opponentInvertedGap;

		//The opponent coin is ahead and within reach of the given steps.
		return (currentCoinCellPosition < opponentCoinCellPosition && currentCoinCellPosition + diceValue >= opponentCoinCellPosition);
	}

	/**
	 * True when the opponent coin, after mapping, is behind the given cell by 1 to dice steps. For
	 * example, with gaps 26/26, cell 10 and an opponent at 32 rolling 6: 32 - 26 = 6, and 10 lies
	 * in 7..12, so it can be reached.
	 */
	private boolean isCellOverlappingWithGivenSteps(int coinCellPosition, int opponentCoinCellPosition, int diceValue, int initialCoinsGap, int opponentInvertedGap) {

		if(coinCellPosition >= 53 || opponentCoinCellPosition >= 53)
			return false;

		if(opponentCoinCellPosition >= initialCoinsGap)
			opponentCoinCellPosition = opponentCoinCellPosition - initialCoinsGap;
		else
			coinCellPosition = coinCellPosition - opponentInvertedGap;

		return (coinCellPosition > opponentCoinCellPosition && coinCellPosition <= opponentCoinCellPosition + diceValue);
	}
}
