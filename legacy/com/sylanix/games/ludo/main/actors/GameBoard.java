/*
 * Acts as the scene2d group that holds the four colored players of a Ludo board and a turn
 * indicator, and routes game events between them and a listener. The constructor builds the
 * players and the indicator from the shared game data. init must run before anything reads
 * currentPlayer, since it adds the actors and picks the current player from whoIsTurnNow. Most
 * methods either call all four players, pick one player by CoinType through a switch, or compare
 * the current player with each of the other three. Moves, safe cells, home arrivals and retired
 * coins are reported through IBoardListener, and moveToNextPlayer writes the new turn back into
 * the game data.
 */
package com.sylanix.games.ludo.main.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.sylanix.games.ludo.main.data.GameData.CoinType;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IBoardListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameBoard extends Group {
    /**
     * Source of the shared match data read throughout this class: the turn owner, the per-color
     * player data, the star-cell and barrier rule flags, and whether the match is online.
     */
    public final LudoGame _game;
    public final GamePlayer redPlayer, greenPlayer, bluePlayer, yellowPlayer;
    /**
     * Player whose turn it is. It stays null until init calls setCurrentPlayer, and only
     * setCurrentPlayer and moveToNextPlayer change it. Every current-player method dereferences
     * it, so none of them may run before init.
     */
    public GamePlayer currentPlayer;

    /**
     * Color of the local player in an online match. It stays null until prepareOnlineSelfPlayer is
     * called, and until then getOnlinePlayerSelf returns null.
     */
    private CoinType onlinePlayerSelfCoinType;

    /**
     * Receives the step, move, safe-cell, home and retire events raised by this board.
     */
    private final IBoardListener boardListener;
    /**
     * Turn indicator. init adds it as a child after the four players, and setPlayerTurn and the
     * clock methods update it.
     */
    private final PlayerTurn playerTurn;

    public GameBoard(LudoGame game, IBoardListener boardListener, Rectangle boardRect) {
        this._game = game;
        // The group takes the board rectangle's bounds, and the same rectangle is handed to each
        // player and to the indicator size.
        setBounds(boardRect.x, boardRect.y, boardRect.width, boardRect.height);

        this.boardListener = boardListener;

        // The players are only built here; init both initializes them and adds them to the group.
        bluePlayer = new GamePlayer(this, _game.data.bluePlayerData, boardRect);
        redPlayer = new GamePlayer(this, _game.data.redPlayerData, boardRect);
        greenPlayer = new GamePlayer(this, _game.data.greenPlayerData, boardRect);
        yellowPlayer = new GamePlayer(this, _game.data.yellowPlayerData, boardRect);

        playerTurn = new PlayerTurn(boardRect.width, boardRect.height, _game.isOnlineMatch);
    }

    /**
     * Must run once after construction. It initializes each player with the online flag, then adds
     * children in the order blue, red, green, yellow, turn indicator.
     */
    public void init() {
        bluePlayer.init(_game.isOnlineMatch);
        redPlayer.init(_game.isOnlineMatch);
        greenPlayer.init(_game.isOnlineMatch);
        yellowPlayer.init(_game.isOnlineMatch);

        addActor(bluePlayer);
        addActor(redPlayer);
        addActor(greenPlayer);
        addActor(yellowPlayer);
        addActor(playerTurn);

        // Runs last so the chosen player can be re-added above the other players and the
        // indicator.
        setCurrentPlayer();
    }

    public void prepareOnlineSelfPlayer(CoinType coinType) {
        onlinePlayerSelfCoinType = coinType;
    }

    /**
     * Calls every player whether or not it is still playing; stopCoinsMovement and
     * checkWinningPlayers do the same.
     */
    public void placeCoins() {
        bluePlayer.placeCoins();
        redPlayer.placeCoins();
        greenPlayer.placeCoins();
        yellowPlayer.placeCoins();
    }

    public void stopCoinsMovement() {
        bluePlayer.killTweens();
        redPlayer.killTweens();
        greenPlayer.killTweens();
        yellowPlayer.killTweens();
    }

    public void checkWinningPlayers() {
        bluePlayer.checkPlayerWinning();
        redPlayer.checkPlayerWinning();
        greenPlayer.checkPlayerWinning();
        yellowPlayer.checkPlayerWinning();
    }

    /**
     * Maps whoIsTurnNow to its player. whoIsTurnNow must be non-null, because switching on a null
     * enum throws NullPointerException.
     */
    public void setCurrentPlayer() {
        switch (_game.data.whoIsTurnNow) {
            case BLUE:
                currentPlayer = bluePlayer;
                break;
            case RED:
                currentPlayer = redPlayer;
                break;
            case GREEN:
                currentPlayer = greenPlayer;
                break;
            case YELLOW:
                currentPlayer = yellowPlayer;
                break;
        }
        // Removing and re-adding the player makes it the group's last child, so scene2d draws it
        // over the other players and the turn indicator.
        currentPlayer.remove();
        addActor(currentPlayer);
    }

    /**
     * Applies a lost life only to a color that is still playing, unlike playerLifeLost; startColor
     * is passed through unchanged.
     */
    public void setPlayerLifeLost(CoinType coinTypeToCheck, int startColor) {
        switch (coinTypeToCheck) {
            case BLUE:
                if (bluePlayer.isPlaying()) {
                    bluePlayer.lifeLost(startColor);
                }
                break;
            case RED:
                if (redPlayer.isPlaying()) {
                    redPlayer.lifeLost(startColor);
                }
                break;
            case GREEN:
                if (greenPlayer.isPlaying()) {
                    greenPlayer.lifeLost(startColor);
                }
                break;
            case YELLOW:
                if (yellowPlayer.isPlaying()) {
                    yellowPlayer.lifeLost(startColor);
                }
                break;
        }
    }

    /**
     * Gives one life to every color still playing and skips players that have left.
     */
    public void addLifesToPlayers() {
        if (greenPlayer.isPlaying())
            greenPlayer.addLife();
        if (redPlayer.isPlaying())
            redPlayer.addLife();
        if (bluePlayer.isPlaying())
            bluePlayer.addLife();
        if (yellowPlayer.isPlaying())
            yellowPlayer.addLife();
    }

    public void setPlayerConnecting(CoinType coinType) {
        switch (coinType) {
            case BLUE:
                bluePlayer.setConnecting();
                break;
            case RED:
                redPlayer.setConnecting();
                break;
            case GREEN:
                greenPlayer.setConnecting();
                break;
            case YELLOW:
                yellowPlayer.setConnecting();
                break;
        }
    }

    public void setPlayerConnected(CoinType coinType, int i) {
        switch (coinType) {
            case BLUE:
                bluePlayer.setConnected(i);
                break;
            case RED:
                redPlayer.setConnected(i);
                break;
            case GREEN:
                greenPlayer.setConnected(i);
                break;
            case YELLOW:
                yellowPlayer.setConnected(i);
                break;
        }
    }

    /**
     * Unlike setPlayerLifeLost, this reaches lifeLost even for a player that is no longer playing.
     */
    public void playerLifeLost(CoinType coinType, int i) {
        switch (coinType) {
            case BLUE:
                bluePlayer.lifeLost(i);
                break;
            case RED:
                redPlayer.lifeLost(i);
                break;
            case GREEN:
                greenPlayer.lifeLost(i);
                break;
            case YELLOW:
                yellowPlayer.lifeLost(i);
                break;
        }
    }

    public void act(float delta) {
        super.act(delta);
    }

    public void draw(Batch batch, float parentAlpha) {
        try {
            super.draw(batch, parentAlpha);
        } catch (Exception ignored) {
            //Drawing errors are swallowed.
        }
    }

    /**
     * Returns the highest player score, never below zero, because score starts at 0 and only a
     * strictly greater score replaces it. With blue 3, green 7, red 5 and yellow 0 the result is
     * 7; if every score is 0 or negative the result is 0.
     */
    public int getTopScore() {
        int score = 0;
        if (bluePlayer.getScore() > 0)
            score = bluePlayer.getScore();
        if (greenPlayer.getScore() > score)
            score = greenPlayer.getScore();
        if (redPlayer.getScore() > score)
            score = redPlayer.getScore();
        if (yellowPlayer.getScore() > score)
            score = yellowPlayer.getScore();

        return score;
    }

    /**
     * Compares the board positions of the listed coin indices in neighboring pairs and fails on
     * the first difference. An empty or one-element list returns true. For indices [0, 2] with
     * positions 14 and 14 the result is true. Each index must lie within the positions array.
     */
    public boolean areAllCoinsInSameIndex(List<Integer> playerSelectedCoins) {
        for (int i = 1; i < playerSelectedCoins.size(); i++) {
            if (currentPlayer.data.positions[playerSelectedCoins.get(i - 1)]
                    != currentPlayer.data.positions[playerSelectedCoins.get(i)]) {
                return false;
            }
        }
        return true;
    }

    public void updateChatStatus(CoinType coinType, boolean isChatAvailable) {
        // The local variable shadows the currentPlayer field, so this method never changes whose
        // turn it is.
        GamePlayer currentPlayer = null;
        switch (coinType) {
            case BLUE:
                currentPlayer = bluePlayer;
                break;
            case RED:
                currentPlayer = redPlayer;
                break;
            case GREEN:
                currentPlayer = greenPlayer;
                break;
            case YELLOW:
                currentPlayer = yellowPlayer;
                break;
        }
        if (isChatAvailable) {
            currentPlayer.showChatBubble();
        } else {
            currentPlayer.hideChatBubble();
        }
    }

    /**
     * moveCoin, the two getters and setPlayerCurrentCoin act only on the current player, so they
     * require init to have run.
     */
    public void moveCoin(int moveCount, boolean approveCurrentPosition) {
        currentPlayer.moveCoin(moveCount, approveCurrentPosition);
    }

    public int getCurrentPlayerCurrentCoinPosition() {
        return currentPlayer.getCurrentCoinPosition();
    }

    public int getCurrentPlayerCurrentCoinIndex() {
        return currentPlayer.getCurrentCoinIndex();
    }

    public void setPlayerCurrentCoin(int coinIndex, boolean moveToIndex, int movingStepCount) {
        currentPlayer.setCurrentCoin(coinIndex, moveToIndex, movingStepCount);
    }

    /**
     * True when the current coin's board position plus the step count passes 53. A coin at 50
     * moving 4 gives 54 and returns true, while moving 3 gives 53 and returns false.
     */
    public boolean isCurrentPlayerCoinEnteringHouse(int movingCount) {
        return (currentPlayer.getCurrentCoinBoardPosition() + movingCount) > 53;
    }

    public void playerCoinStepped() {
        boardListener.coinIsStepped();
    }

    /**
     * Collects every opponent coin that the current player's coin now overlaps, reports the move,
     * then classifies the landing cell.
     */
    public void playerCoinMoved(boolean hasCoinCutTheChase, boolean hasDiceEffects) {
        ArrayList<GameCoin> coinsToRetire = new ArrayList<>();
        // Each case checks the three other colors. addOverlappingGameCoins skips opponents that
        // are no longer playing.
        switch (currentPlayer.data.coinType) {
            case BLUE:
                addOverlappingGameCoins(coinsToRetire, bluePlayer, greenPlayer);
                addOverlappingGameCoins(coinsToRetire, bluePlayer, redPlayer);
                addOverlappingGameCoins(coinsToRetire, bluePlayer, yellowPlayer);
                break;
            case RED:
                addOverlappingGameCoins(coinsToRetire, redPlayer, bluePlayer);
                addOverlappingGameCoins(coinsToRetire, redPlayer, greenPlayer);
                addOverlappingGameCoins(coinsToRetire, redPlayer, yellowPlayer);
                break;
            case GREEN:
                addOverlappingGameCoins(coinsToRetire, greenPlayer, bluePlayer);
                addOverlappingGameCoins(coinsToRetire, greenPlayer, redPlayer);
                addOverlappingGameCoins(coinsToRetire, greenPlayer, yellowPlayer);
                break;
            case YELLOW:
                addOverlappingGameCoins(coinsToRetire, yellowPlayer, bluePlayer);
                addOverlappingGameCoins(coinsToRetire, yellowPlayer, greenPlayer);
                addOverlappingGameCoins(coinsToRetire, yellowPlayer, redPlayer);
                break;
        }
        // The listener gets the list even when it is empty.
        boardListener.coinIsMoved(hasCoinCutTheChase, coinsToRetire, hasDiceEffects);

        // The cell checks are exclusive and tested in this order. Remainder 1 modulo 13 always
        // counts as safe, remainder 12 counts only with star cells enabled, and position 59
        // reports home. For example, 14 gives 1 and is safe; 25 gives 12 and is safe only with
        // star cells; 59 gives 7, so it reaches the home check.
        if (currentPlayer.getCurrentCoinBoardPosition() % 13 == 1) {
            boardListener.coinEnteredSafeCell(currentPlayer.getCurrentCoinBoardBounds());
        } else if (_game.data.areStarCellsEnabled && currentPlayer.getCurrentCoinBoardPosition() % 13 == 12) {
            boardListener.coinEnteredSafeCell(currentPlayer.getCurrentCoinBoardBounds());
        } else if (currentPlayer.getCurrentCoinBoardPosition() == 59) {
            boardListener.coinReachedHome(currentPlayer.getCurrentCoinBoardBounds());
        }
    }

    /**
     * Adds the follower's coins that the leader overlaps, without deduplicating, and passes the
     * barrier rule flag. Nothing is added for a follower who has stopped playing.
     */
    private void addOverlappingGameCoins(List<GameCoin> coinsList, GamePlayer leaderCoins, GamePlayer followerCoins) {
        if (followerCoins.isPlaying())
            coinsList.addAll(leaderCoins.getOverlappingOpponentCoins(followerCoins, _game.data.areBarriersBeingAllowed));
    }

    /**
     * Asks about each other color in turn whether the current player can chase one of its coins
     * with the given references, and returns true on the first yes. Each opponent's data is passed
     * whether or not that opponent is still playing.
     */
    public boolean isThereOpponentCoinsToChase(int tailRef, int counterRef) {

        switch (currentPlayer.data.coinType) {
            case BLUE:
                if (currentPlayer.canChaseOpponentCoins(greenPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(redPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(yellowPlayer.data, tailRef, counterRef))
                    return true;
                break;
            case RED:
                if (currentPlayer.canChaseOpponentCoins(bluePlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(greenPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(yellowPlayer.data, tailRef, counterRef))
                    return true;
                break;
            case GREEN:
                if (currentPlayer.canChaseOpponentCoins(bluePlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(redPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(yellowPlayer.data, tailRef, counterRef))
                    return true;
                break;
            case YELLOW:
                if (currentPlayer.canChaseOpponentCoins(bluePlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(greenPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canChaseOpponentCoins(redPlayer.data, tailRef, counterRef))
                    return true;
                break;
        }
        return false;
    }

    /**
     * Same scan as isThereOpponentCoinsToChase, but asks whether any other color's coins can cut
     * the current player's coins, stopping on the first true.
     */
    public boolean isThereDangerOpponentCoins(int tailRef, int counterRef) {
        switch (currentPlayer.data.coinType) {
            case BLUE:
                if (currentPlayer.canOpponentCoinsCut(greenPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(redPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(yellowPlayer.data, tailRef, counterRef))
                    return true;
                break;
            case RED:
                if (currentPlayer.canOpponentCoinsCut(bluePlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(greenPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(yellowPlayer.data, tailRef, counterRef))
                    return true;
                break;
            case GREEN:
                if (currentPlayer.canOpponentCoinsCut(bluePlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(redPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(yellowPlayer.data, tailRef, counterRef))
                    return true;
                break;
            case YELLOW:
                if (currentPlayer.canOpponentCoinsCut(bluePlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(greenPlayer.data, tailRef, counterRef))
                    return true;
                if (currentPlayer.canOpponentCoinsCut(redPlayer.data, tailRef, counterRef))
                    return true;
                break;
        }
        return false;
    }

    /**
     * Returns true as soon as any other color has a coin the moving coin could cut. The barrier
     * flag is passed so the player check applies that rule.
     */
    public boolean isThereOverlappingOpponentCoins(int movingIndex) {
        switch (currentPlayer.data.coinType) {
            case BLUE:
                if (currentPlayer.canOpponentCoinBeCut(greenPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(redPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(yellowPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                break;
            case RED:
                if (currentPlayer.canOpponentCoinBeCut(bluePlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(greenPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(yellowPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                break;
            case GREEN:
                if (currentPlayer.canOpponentCoinBeCut(bluePlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(redPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(yellowPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                break;
            case YELLOW:
                if (currentPlayer.canOpponentCoinBeCut(bluePlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(greenPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                if (currentPlayer.canOpponentCoinBeCut(redPlayer, movingIndex, _game.data.areBarriersBeingAllowed))
                    return true;
                break;
        }
        return false;
    }

    /**
     * Returns false for a color that no case matches.
     */
    public boolean isPlayerStillPlaying(CoinType coinType) {
        boolean isStillPlaying = false;
        switch (coinType) {
            case BLUE:
                isStillPlaying = bluePlayer.isPlaying();
                break;
            case RED:
                isStillPlaying = redPlayer.isPlaying();
                break;
            case GREEN:
                isStillPlaying = greenPlayer.isPlaying();
                break;
            case YELLOW:
                isStillPlaying = yellowPlayer.isPlaying();
                break;
        }
        return isStillPlaying;
    }

    public boolean isCurrentPlayerPlaying() {
        return currentPlayer.isPlaying();
    }

    public CoinType getOnlinePlayerSelfCoinType() {
        return onlinePlayerSelfCoinType;
    }

    /**
     * Matches the id against green, red and yellow in that order. Any other id, including one that
     * matches no player, yields BLUE.
     */
    public CoinType getPlayerCoinType(String id) {
        if (greenPlayer.data.id.equals(id)) {
            return CoinType.GREEN;
        }
        if (redPlayer.data.id.equals(id)) {
            return CoinType.RED;
        }
        if (yellowPlayer.data.id.equals(id)) {
            return CoinType.YELLOW;
        }
        return CoinType.BLUE;
    }

    /**
     * Null when prepareOnlineSelfPlayer has not been called.
     */
    public GamePlayer getOnlinePlayerSelf() {
        GamePlayer self = null;
        if (onlinePlayerSelfCoinType != null) {
            switch (onlinePlayerSelfCoinType) {
                case BLUE:
                    self = bluePlayer;
                    break;
                case RED:
                    self = redPlayer;
                    break;
                case GREEN:
                    self = greenPlayer;
                    break;
                case YELLOW:
                    self = yellowPlayer;
                    break;
            }
        }
        return self;
    }

    /**
     * Returns false in offline matches without asking the player; isCurrentPlayerOnlineOpponent
     * works the same way.
     */
    public boolean isCurrentPlayerOnlineSelf() {
        return _game.isOnlineMatch && currentPlayer.isPlayerSelf();
    }

    public boolean isCurrentPlayerOnlineOpponent() {
        return _game.isOnlineMatch && currentPlayer.isPlayerOpponent();
    }

    public boolean isCurrentPlayerTypePlayer() {
        return currentPlayer.isPlayerTypePlayer();
    }

    /**
     * Works on the player matching the coin's own color, not on the current player. The coin is
     * retired by its index and its owner is told a coin was placed. The listener then receives a
     * new Rectangle holding the retired coin's bounds at that moment.
     */
    public void retireCoin(GameCoin coinToMoveToLaunchPad) {
        GameCoin retiredCoin = null;
        switch (coinToMoveToLaunchPad.getCoinType()) {
            case BLUE:
                retiredCoin = bluePlayer.retireCoin(coinToMoveToLaunchPad.getIndex());
                bluePlayer.coinPlaced();
                break;
            case RED:
                retiredCoin = redPlayer.retireCoin(coinToMoveToLaunchPad.getIndex());
                redPlayer.coinPlaced();
                break;
            case GREEN:
                retiredCoin = greenPlayer.retireCoin(coinToMoveToLaunchPad.getIndex());
                greenPlayer.coinPlaced();
                break;
            case YELLOW:
                retiredCoin = yellowPlayer.retireCoin(coinToMoveToLaunchPad.getIndex());
                yellowPlayer.coinPlaced();
                break;
        }
        boardListener.coinRetiredToLaunchPad(new Rectangle(retiredCoin.getX(), retiredCoin.getY(), retiredCoin.getWidth(), retiredCoin.getHeight()));
    }

    public void changePlayersToOffline() {
        bluePlayer.changeToOffline();
        redPlayer.changeToOffline();
        greenPlayer.changeToOffline();
        yellowPlayer.changeToOffline();
    }

    /**
     * Returns the first playing color other than the local one, checking green, red, then yellow.
     * If none qualifies, the result is BLUE without checking whether blue plays or is the local
     * player.
     */
    public CoinType getSelfPlayersOpponentCoinType() {
        if (greenPlayer.isPlaying() && onlinePlayerSelfCoinType != CoinType.GREEN)
            return CoinType.GREEN;
        if (redPlayer.isPlaying() && onlinePlayerSelfCoinType != CoinType.RED)
            return CoinType.RED;
        if (yellowPlayer.isPlaying() && onlinePlayerSelfCoinType != CoinType.YELLOW)
            return CoinType.YELLOW;

        return CoinType.BLUE;
    }

    /**
     * Counts colors by wasPlaying, so players who have since left are still included;
     * getTotalPlayersPlaying uses isPlaying instead.
     */
    public int getTotalPlayersAvailable() {
        int numberOfPlayers = 0;
        if (bluePlayer.wasPlaying()) {
            numberOfPlayers++;
        }
        if (redPlayer.wasPlaying()) {
            numberOfPlayers++;
        }
        if (greenPlayer.wasPlaying()) {
            numberOfPlayers++;
        }
        if (yellowPlayer.wasPlaying()) {
            numberOfPlayers++;
        }
        return numberOfPlayers;
    }

    public int getTotalPlayersPlaying() {
        int numberOfPlayers = 0;
        if (bluePlayer.isPlaying()) {
            numberOfPlayers++;
        }
        if (redPlayer.isPlaying()) {
            numberOfPlayers++;
        }
        if (greenPlayer.isPlaying()) {
            numberOfPlayers++;
        }
        if (yellowPlayer.isPlaying()) {
            numberOfPlayers++;
        }
        return numberOfPlayers;
    }

    public boolean hasCurrentPlayerCoinsOnBoard() {
        return currentPlayer.hasCoinsOnBoard();
    }

    /**
     * Starts from the indices that the player data marks as movable. When barriers are allowed, it
     * removes in place the indices blocked by a playing opponent, so the list returned by
     * getMovableCoinIndices must support Iterator.remove. Opponents are visited in turn order, but
     * each removal depends only on the coin, the opponent and autoMoveCount, so the order does not
     * change the result.
     */
    public List<Integer> getMovableCurrentPlayerCoins(boolean approveCurrentCoin, int autoMoveCount) {
        List<Integer> movableCoinIndexes = currentPlayer.data.getMovableCoinIndices(approveCurrentCoin, autoMoveCount);
        if (_game.data.areBarriersBeingAllowed) {
            //Should remove barrier blocked indexes
            switch (currentPlayer.getPlayerCoinType()) {
                case BLUE:
                    removeBlockedCoinIndices(movableCoinIndexes, yellowPlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, greenPlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, redPlayer, autoMoveCount);
                    break;
                case RED:
                    removeBlockedCoinIndices(movableCoinIndexes, bluePlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, yellowPlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, greenPlayer, autoMoveCount);
                    break;
                case GREEN:
                    removeBlockedCoinIndices(movableCoinIndexes, redPlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, bluePlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, yellowPlayer, autoMoveCount);
                    break;
                case YELLOW:
                    removeBlockedCoinIndices(movableCoinIndexes, greenPlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, redPlayer, autoMoveCount);
                    removeBlockedCoinIndices(movableCoinIndexes, bluePlayer, autoMoveCount);
                    break;
            }
        }
        return movableCoinIndexes;
    }

    /**
     * Iterator.remove drops coins while walking the list without raising
     * ConcurrentModificationException.
     */
    private void removeBlockedCoinIndices(List<Integer> movableCoinIndexes, GamePlayer remotePlayer, int autoMoveCount) {
        if (remotePlayer.isPlaying()) {
            Iterator<Integer> it = movableCoinIndexes.iterator();
            while (it.hasNext()) {
                Integer index = it.next();

                //Coins standing on the current player's own barrier positions are never removed
                if (currentPlayer.barrier1Position != currentPlayer.data.positions[index] &&
                        currentPlayer.barrier2Position != currentPlayer.data.positions[index]) {
                    // The opponent decides whether the coin is blocked, using the current color,
                    // the coin's position and the planned step count.
                    if (remotePlayer.areYouBlockingACoin(currentPlayer.getPlayerCoinType(),
                            currentPlayer.data.positions[index], autoMoveCount)) {
                        it.remove();
                    }
                }
            }
        }
    }


    /**
     * Counts all playing colors, including the current one, so true means at least two players
     * remain; with only one left it returns false.
     */
    public boolean hasNextOpponentPlayers() {
        int numberOfOpponents = 0;
        if (greenPlayer.isPlaying()) {
            numberOfOpponents++;
        }
        if (redPlayer.isPlaying()) {
            numberOfOpponents++;
        }
        if (bluePlayer.isPlaying()) {
            numberOfOpponents++;
        }
        if (yellowPlayer.isPlaying()) {
            numberOfOpponents++;
        }
        return numberOfOpponents >= 2;
    }

    public GameCoin getCurrentPlayerCoin(int index) {
        return currentPlayer.gameCoins[index];
    }

    /**
     * Returns the lowest coin index at the given position, so a stacked position yields its first
     * coin, and -1 when no coin is there.
     */
    public int getCurrentPlayerCoinIndexByPosition(int position) {
        for (int i = 0; i < currentPlayer.data.positions.length; i++) {
            if (currentPlayer.data.positions[i] == position) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turn order runs blue, yellow, green, red, then back to blue, skipping colors that have
     * stopped playing. For example, from blue with yellow out and green playing, green gets the
     * turn.
     */
    public void moveToNextPlayer() {
        switch (currentPlayer.getPlayerCoinType()) {
            case BLUE:
                setNextPlayerAsCurrentPlayer(yellowPlayer, greenPlayer, redPlayer);
                break;
            case RED:
                setNextPlayerAsCurrentPlayer(bluePlayer, yellowPlayer, greenPlayer);
                break;
            case GREEN:
                setNextPlayerAsCurrentPlayer(redPlayer, bluePlayer, yellowPlayer);
                break;
            case YELLOW:
                setNextPlayerAsCurrentPlayer(greenPlayer, redPlayer, bluePlayer);
                break;
        }
        // Written back so that setCurrentPlayer and other readers of the game data see the new
        // turn.
        _game.data.whoIsTurnNow = currentPlayer.data.coinType;
        // Re-adding makes the new current player the last child, so it is drawn on top.
        removeActor(currentPlayer);
        addActor(currentPlayer);
        setPlayerTurn();
    }

    /**
     * If none of the three is playing, currentPlayer is left unchanged and the same player keeps
     * the turn.
     */
    private void setNextPlayerAsCurrentPlayer(GamePlayer firstPlayer, GamePlayer secondPlayer, GamePlayer thirdPlayer) {
        if (firstPlayer.isPlaying()) {
            currentPlayer = firstPlayer;
        } else if (secondPlayer.isPlaying()) {
            currentPlayer = secondPlayer;
        } else if (thirdPlayer.isPlaying()) {
            currentPlayer = thirdPlayer;
        }
    }

    /**
     * Refreshes the indicator from the current player's color; clockTicked and clockTimedOut
     * likewise just forward to the indicator.
     */
    public void setPlayerTurn() {
        playerTurn.setTurn(currentPlayer.getPlayerCoinType(), _game.isOnlineMatch);
    }

    public void clockTicked(int elapsedSeconds) {
        playerTurn.clockTicked(elapsedSeconds);
    }

    public void clockTimedOut() {
        playerTurn.clockTimedOut();
    }
}
