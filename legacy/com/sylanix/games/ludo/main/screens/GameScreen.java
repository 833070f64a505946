/*
 * Runs one Ludo match screen on libGDX. It draws a cached background, then the board, star cells,
 * score and instruction text, and a stage of actors, and it drives the turn through the gameStatus
 * and popupStatus state fields. Each turn goes from prepareDiceAndPlayers to a dice roll (virtual
 * dice, or six real dice via rollRealDice), then auto or manual coin selection, moveCoin, the
 * board's coinIsMoved callback, handleRetiringCoins and nextTurn. Online opponent events that
 * arrive before their matching waiting state are queued in onlineCommands and replayed one per
 * wait. Popups open through the game listener, and their answers return through the
 * popup...Pressed methods, which clear popupStatus first.
 */
package com.sylanix.games.ludo.main.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Bounce;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.sylanix.games.ludo.main.Screen;
import com.sylanix.games.ludo.main.actors.ChatGameButton;
import com.sylanix.games.ludo.main.actors.EmojiGameButton;
import com.sylanix.games.ludo.main.actors.GameAnimatedEmoji;
import com.sylanix.games.ludo.main.actors.GameBoard;
import com.sylanix.games.ludo.main.actors.GameButton;
import com.sylanix.games.ludo.main.actors.GameCoin;
import com.sylanix.games.ludo.main.actors.GameCoinIndicator;
import com.sylanix.games.ludo.main.actors.GameDice;
import com.sylanix.games.ludo.main.actors.GameDiceNew;
import com.sylanix.games.ludo.main.actors.GameEmoji;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.actors.GamePlayer;
import com.sylanix.games.ludo.main.actors.IAnimatedEmojiListener;
import com.sylanix.games.ludo.main.actors.PlayerAvatar;
import com.sylanix.games.ludo.main.actors.PlayerFlag;
import com.sylanix.games.ludo.main.actors.RealGameDice;
import com.sylanix.games.ludo.main.data.BoardCommand;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.OnlineCommand;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.AnimatedEmojiAccessor;
import com.sylanix.games.ludo.main.utils.CoinFactory;
import com.sylanix.games.ludo.main.utils.DiceAccessor;
import com.sylanix.games.ludo.main.utils.EmojiAccessor;
import com.sylanix.games.ludo.main.utils.EmotionAccessor;
import com.sylanix.games.ludo.main.utils.GameButtonAccessor;
import com.sylanix.games.ludo.main.utils.IBoardListener;
import com.sylanix.games.ludo.main.utils.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * GameScreen represents the real playing screen of the game.
 */
public class GameScreen extends Screen implements IBoardListener, TweenCallback, IAnimatedEmojiListener {

    /**
     * These layouts are built once and refilled by setText only when a message or score changes,
     * so renderView draws pre-measured text each frame instead of laying it out again.
     */
    private final GlyphLayout glyphLayoutInstruction;
    private final GlyphLayout glyphLayoutLog;
    private final GlyphLayout glyphLayoutGreenScore;
    private final GlyphLayout glyphLayoutRedScore;
    private final GlyphLayout glyphLayoutBlueScore;
    private final GlyphLayout glyphLayoutYellowScore;

    private final LudoGame _game;
    private Stage stage;

    /**
     * Touch points in y-up screen coordinates (screenY is flipped against the screen height). The
     * dice dynamics read them as the throw vector, and they are sent online with each self throw,
     * so opponents replay the same fling.
     */
    private Vector2 startPoint = new Vector2();
    private Vector2 endPoint = new Vector2();

    //Dices Data
    private GameDice gameDice;
    /**
     * initGameDice creates either this array of six dice (isRealDice) or the single gameDice,
     * never both; code that touches one of them checks isRealDice or null first.
     */
    private RealGameDice[] realDices;

    GameBoard gameBoard;
    private float playerScoreWidth = 0;
    private float playerScoreX2 = 0;
    private float messageY = 0, logY = 0;
    private float scoreY1 = 0, scoreY2 = 0;

    /**
     * Decides whether nextTurn keeps the same player. It is set by handleRetiringCoins and the
     * "cannot move" branches, cleared when a player wins or drops, and also picks "again" or "now"
     * in the instruction text.
     */
    private boolean isSamePlayerTurnAgain = false;
    private float lastDelta = 0;
    /**
     * The face rolled this turn, from 1 to 6. It is written by the roll methods (locally random,
     * or taken from an online event) and read by every coin-selection, movement and AI helper
     * until the next roll.
     */
    private short diceResult = 0;
    /**
     * Counts the consecutive repeat turns granted to one player; nextTurn compares it with 3 and
     * moveToNextPlayer resets it to 0.
     */
    private int totalConcTimesMagicNoRolled = 0;

    /**
     * gameStatus is the turn state machine read by gameLoop and the touch handlers. popupStatus
     * blocks touch input whenever it is not NONE, and popupType records which popup's answer is
     * awaited.
     */
    GameStates gameStatus;
    PopupStates popupStatus;
    PopupTypes popupType;

    private BitmapFont messageFont;
    private BitmapFont messageRedFont;
    private BitmapFont messageBlueFont;
    private BitmapFont logFont;

    private BitmapFont messageGreenFont;
    private BitmapFont messageYellowFont;

    private Sprite greenStarCell;
    private Sprite redStarCell;
    private Sprite blueStarCell;
    private Sprite yellowStarCell;

    private Sound soundClaps;
    private Sound soundCheers;
    private Sound soundCoinCut;
    private Sound soundDiceTouch;
    private Sound soundCoinMove;

    private GameButton closeButton;
    private EmojiGameButton emojiButton;
    private GameButton statsButton;
    private GameButton ratingButton;
    private GameButton soundButton;
    private GameButton smilyButton;
    private ChatGameButton chatButton;
    private GameButton messageButton;

    private Rectangle boardBounds;
    private TextureRegion boardTexture;
    /**
     * Handle returned by spriteCache.endCache in init for the background sprites; renderView draws
     * it each frame instead of re-adding the sprites.
     */
    private int cacheId;
    private int screenWidth;

    private Animation cloudAnimation;
    private Animation crackerAnimation;
    private Animation starAnimation;

    /**
     * Seconds elapsed since the current particle effect started. The coin callbacks reset it to 0,
     * and renderView compares it with each effect's cut-off; the initial 100 is far past every
     * cut-off.
     */
    private float stateTime;
    private ParticleAnimation particleAnimation;
    private Rectangle animBounds;

    /**
     * Opponent coins caught by the last move, as handed over by coinIsMoved; handleRetiringCoins
     * and popupCoinCutPressed read it after any cut popup is answered.
     */
    private List<GameCoin> retiringGameCoins;
    /**
     * The state that WAITING_ANDROID leads to once its delay passes; only DICE_ROLLING is acted on
     * in gameLoop.
     */
    private GameStates targetGameStatus;
    private List<GameCoinIndicator> coinIndicators;
    private List<GameEmoticon> gameEmoticons;
    private List<GameEmoji> gameEmojis;

    private List<PlayerAvatar> playerAvatars;
    /**
     * Every texture built from a downloaded avatar or flag is kept here so dispose can release it;
     * these textures do not come from ImageLoader.
     */
    private final List<Texture> downloadedTextures = new ArrayList<>();

    /**
     * Progress counters for the sequential avatar-then-flag download chain; each runs from 0 to 4
     * and is reset by loadAvatars.
     */
    private int currentAvatarImageLoadingIndex = 0;
    private int currentFlagImageLoadingIndex = 0;

    /**
     * droppedPlayerIndex holds the CoinType ordinal of the latest disconnected opponent, as read
     * by dropThePlayerFromOnlineMatch and setDroppedPlayerLifesLost.
     */
    private int totalOpponentsDropped = 0;
    private int droppedPlayerIndex;

    /**
     * Set by emojisDownloaded and consumed at the start of the next update, so the emoji loading
     * and actor creation run inside the frame loop rather than inside the download callback.
     */
    private boolean loadEmojis = false;

    /**
     * FIFO of opponent events (dice thrown, coin chosen, coin retired) that arrived while the
     * screen was not in the matching waiting state; executeOnlineCommandQueue replays the head.
     */
    private List<OnlineCommand> onlineCommands;

    //Tweening Purpose
    private TweenManager tweenManager;
    /**
     * Visibility applied to each real die when its merge or demerge tween completes: false after
     * mergeDices hides the others, true after demergeDices spreads them out again.
     */
    private boolean realDiceVisibility = false;

    /**
     * True while more than one coin was offered to a human. moveCoin reads it to pick between the
     * two "cannot enter house" popups, then clears it.
     */
    private boolean hasMultipleChoices = false;

    /**
     * Created only in updateOnlinePlayerDetail for the online self player, so the emoji paths that
     * use them run only in online matches.
     */
    private GameAnimatedEmoji animatedEmoji1;
    private GameAnimatedEmoji animatedEmoji2;
    private GameAnimatedEmoji animatedEmoji3;

    /**
     * Constructor
     *
     * @param game instance of the game
     */
    public GameScreen(LudoGame game) {
        // Only the text layouts are made here; all assets, actors and state are built in init.
        this._game = game;

        this.glyphLayoutInstruction = new GlyphLayout();
        this.glyphLayoutLog = new GlyphLayout();
        this.glyphLayoutGreenScore = new GlyphLayout();
        this.glyphLayoutRedScore = new GlyphLayout();
        this.glyphLayoutBlueScore = new GlyphLayout();
        this.glyphLayoutYellowScore = new GlyphLayout();
    }

    @Override
    public void init() {
        this.gameEmoticons = new ArrayList<>();
        this.gameEmojis = new ArrayList<>();
        this.onlineCommands = new ArrayList<>();
        this.playerAvatars = new ArrayList<>();
        this.soundClaps = Gdx.audio.newSound(Gdx.files.internal("media/claps.mp3"));
        this.soundCheers = Gdx.audio.newSound(Gdx.files.internal("media/cheers.mp3"));
        this.soundCoinCut = Gdx.audio.newSound(Gdx.files.internal("media/coincut.mp3"));
        this.soundDiceTouch = Gdx.audio.newSound(Gdx.files.internal("media/dicerolling.mp3"));
        this.soundCoinMove = Gdx.audio.newSound(Gdx.files.internal("media/coinmoving.mp3"));

        this.screenWidth = Gdx.graphics.getWidth();
        int screenHeight = Gdx.graphics.getHeight();

        // The stage shares the game camera, so stage actors and the sprite batch drawn with
        // camera.combined use the same coordinates.
        this.stage = new Stage(new ScreenViewport(_game.camera));
        this.stage.getViewport().setCamera(_game.camera);

        //CACHE BACKGROUND
        this._game.spriteCache.beginCache();
        // The theme background and, for non-default themes, an extra "bg" overlay are baked into
        // the sprite cache once at full screen size.
        this._game.spriteCache.add(ImageLoader.getTexture(this._game.data.getBoardBgTextureName()), 0, 0, this.screenWidth, screenHeight);
        if (!this._game.data.theme.isDefault()) {
            this._game.spriteCache.add(ImageLoader.getTexture("bg"), 0, 0, this.screenWidth, screenHeight);
        }
        this.cacheId = this._game.spriteCache.endCache();

        //BOARD
        boardTexture = ImageLoader.getTexture("board");
        boardBounds = new Rectangle(0, (screenHeight - this.screenWidth) * 0.5f, this.screenWidth, this.screenWidth);
        CoinFactory.init(boardBounds.width, boardBounds.height);

        //Create Game Board
        initGameBoard();

        if (this._game.data.areStarCellsEnabled) {
            //Star Cells
            initStarCells();
        }

        //Game Dices
        initGameDice(this.screenWidth, screenHeight);

        //Create Game Buttons
        initGameButtons(this.screenWidth, screenHeight);

        initBitmapFonts();

        setMessageFont();

        // Each score label is centred in a box 40% of the screen wide; the right-hand boxes start
        // at 60%, so on a 1080-wide screen they span 0..432 and 648..1080.
        this.playerScoreWidth = this.screenWidth * 0.4f;
        this.playerScoreX2 = this.screenWidth * 0.6f;

        updatePlayerScore(this.gameBoard.bluePlayer);
        updatePlayerScore(this.gameBoard.redPlayer);
        updatePlayerScore(this.gameBoard.greenPlayer);
        updatePlayerScore(this.gameBoard.yellowPlayer);

        // Score rows sit at 22.5/512 and 505/512 of the board height above the board bottom; with
        // the board at y 420 and height 1080 that gives about 467.5 and 1485.2.
        this.scoreY1 = boardBounds.y + boardBounds.height * 22.5f / 512.0f;
        this.scoreY2 = boardBounds.y + boardBounds.height * 505.0f / 512.0f;

        this.particleAnimation = ParticleAnimation.NONE;
        // Three particle strips: 10 star frames at 0.05 s (0.5 s), 9 cracker frames at 0.075 s
        // (0.675 s) and 6 cloud frames at 0.05 s (0.3 s). A non-looping Animation holds its last
        // frame, so it stays on screen until renderView's longer cut-off.
        TextureRegion[] frames = new TextureRegion[10];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = ImageLoader.getTexture("fxStarMax" + (i + 1));
        }
        this.starAnimation = new Animation(0.05f, frames);

        frames = new TextureRegion[9];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = ImageLoader.getTexture("fxCrack" + (i + 1));
        }
        this.crackerAnimation = new Animation(0.075f, frames);

        frames = new TextureRegion[6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = ImageLoader.getTexture("fxCloud" + (i + 1));
        }
        this.cloudAnimation = new Animation(0.05f, frames);
        this.stateTime = 100;
        this.animBounds = new Rectangle(0, 0, 0, 0);

        if (this._game.isOnlineMatch) {
            setBoardInstruction("Waiting to join the match!..");
        } else {
            setBoardInstruction("Welcome!..");
        }

        setSoundButtonTexture();

        // Offline, gameLoop starts the first turn half a second after GAME_START; online it waits
        // for onlineEventAllPlayersJoined.
        this.gameStatus = GameStates.GAME_START;
        this.popupStatus = PopupStates.NONE;

        initCoinIndicators();

        // Emoji actors are created now only if the atlas is already loaded; otherwise a later
        // download sets loadEmojis and update creates them.
        if (ImageLoader.areEmojisLoaded()) {
            addEmojis();
        }

        // The tween engine picks an accessor by target class and falls back to the nearest
        // registered superclass, so Actor covers stage actors without their own registration, such
        // as the real dice.
        Tween.registerAccessor(Actor.class, new DiceAccessor());
        Tween.registerAccessor(GameEmoticon.class, new EmotionAccessor());
        Tween.registerAccessor(GameEmoji.class, new EmojiAccessor());
        Tween.registerAccessor(GameButton.class, new GameButtonAccessor());
        Tween.registerAccessor(GameAnimatedEmoji.class, new AnimatedEmojiAccessor());
        this.tweenManager = new TweenManager();
    }

    private void initGameBoard() {
        // The board is added to the stage before its own init runs; initStarCells later reads the
        // board's position to offset the cells.
        this.gameBoard = new GameBoard(this._game, this, boardBounds);
        this.stage.addActor(this.gameBoard);
        this.gameBoard.init();
    }

    /**
     * Places a coloured star sprite on cell 12 of each colour's path. Each sprite is 5% of the
     * board width and centred on the CoinFactory target of that cell, shifted by the board's
     * origin: on a 1080 board the cells are 54 px, offset by 27 px.
     */
    private void initStarCells() {
        float starCellSize = boardBounds.getWidth() * 0.05f;
        float starCellHalf = 0.5f * starCellSize;

        this.greenStarCell = new Sprite(ImageLoader.getTexture("star_green_cell"));
        this.greenStarCell.setSize(starCellSize, starCellSize);
        BoardCommand boardCommand = CoinFactory.getBoardCommand(GameData.CoinType.GREEN, 12);
        this.greenStarCell.setPosition(this.gameBoard.getX() + boardCommand.targetX - starCellHalf, this.gameBoard.getY() + boardCommand.targetY - starCellHalf);

        this.redStarCell = new Sprite(ImageLoader.getTexture("star_red_cell"));
        this.redStarCell.setSize(starCellSize, starCellSize);
        boardCommand = CoinFactory.getBoardCommand(GameData.CoinType.RED, 12);
        this.redStarCell.setPosition(this.gameBoard.getX() + boardCommand.targetX - starCellHalf, this.gameBoard.getY() + boardCommand.targetY - starCellHalf);

        this.blueStarCell = new Sprite(ImageLoader.getTexture("star_blue_cell"));
        this.blueStarCell.setSize(starCellSize, starCellSize);
        boardCommand = CoinFactory.getBoardCommand(GameData.CoinType.BLUE, 12);
        this.blueStarCell.setPosition(this.gameBoard.getX() + boardCommand.targetX - starCellHalf, this.gameBoard.getY() + boardCommand.targetY - starCellHalf);

        this.yellowStarCell = new Sprite(ImageLoader.getTexture("star_yellow_cell"));
        this.yellowStarCell.setSize(starCellSize, starCellSize);
        boardCommand = CoinFactory.getBoardCommand(GameData.CoinType.YELLOW, 12);
        this.yellowStarCell.setPosition(this.gameBoard.getX() + boardCommand.targetX - starCellHalf, this.gameBoard.getY() + boardCommand.targetY - starCellHalf);
    }

    /**
     * Sizes the dice to 14.25% of the screen width while keeping the texture's aspect ratio. With
     * width 1080 and a 128 px region, the scale is 153.9 / 128 ≈ 1.2, giving about 153.9 px. The
     * virtual dice move within the middle 70% of the height: on 1920 that is y 288 with height
     * 1344.
     */
    private void initGameDice(int screenWidth, int screenHeight) {
        TextureRegion[] redDiceRegions = getDiceTextures(GameData.CoinType.RED);
        TextureRegion[] greenDiceRegions = getDiceTextures(GameData.CoinType.GREEN);
        TextureRegion[] blueDiceRegions = getDiceTextures(GameData.CoinType.BLUE);
        TextureRegion[] yellowDiceRegions = getDiceTextures(GameData.CoinType.YELLOW);

        float dicePercentage = 0.1425f;
        float diceScale = dicePercentage * screenWidth / redDiceRegions[0].getRegionWidth();
        float diceWidth = redDiceRegions[0].getRegionWidth() * diceScale;
        float diceHeight = redDiceRegions[0].getRegionHeight() * diceScale;

        float playHeightPercentage = 0.7f;
        Rectangle diceBounds = new Rectangle(0, (screenHeight - screenHeight * playHeightPercentage) * 0.5f, screenWidth, screenHeight * playHeightPercentage);

        // Real dice take the first region of each face group. Faster dice have 5 regions per face,
        // so indexes 0, 5, ... 25 are used; otherwise there are 3 per face, so 0, 3, ... 15. These
        // match the order built by getDiceTextures.
        if (this._game.data.isRealDice) {
            this.realDices = new RealGameDice[6];
            for (int i = 0; i < this.realDices.length; i++) {
                if (this._game.data.isFasterDice) {
                    this.realDices[i] = createRealGameDice(redDiceRegions[i * 5], blueDiceRegions[i * 5], greenDiceRegions[i * 5],
                            yellowDiceRegions[i * 5], diceWidth, diceHeight);
                } else {
                    this.realDices[i] = createRealGameDice(redDiceRegions[i * 3], blueDiceRegions[i * 3], greenDiceRegions[i * 3],
                            yellowDiceRegions[i * 3], diceWidth, diceHeight);
                }
            }
            setRealDiceSkinAndPositions();
        } else {
            this.gameDice = createDice(redDiceRegions, blueDiceRegions, greenDiceRegions, yellowDiceRegions, diceScale, diceBounds, diceWidth, diceHeight);
            // The virtual dice starts at a random spot between 20% and 80% of the free space on
            // each axis.
            this.gameDice.setPosition((screenWidth - this.gameDice.getWidth()) * MathUtils.random(0.2f, 0.8f),
                    (screenHeight - this.gameDice.getHeight()) * MathUtils.random(0.2f, 0.8f));
        }
    }

    private RealGameDice createRealGameDice(TextureRegion dice1, TextureRegion dice2, TextureRegion dice3, TextureRegion dice4,
                                            float diceWidth, float diceHeight) {
        // The caller passes red, blue, green, yellow; this constructor receives them as green,
        // red, blue, yellow.
        RealGameDice dice = new RealGameDice(dice3, dice1, dice2, dice4);
        dice.setSize(diceWidth, diceHeight);
        this.stage.addActor(dice);
        return dice;
    }

    private GameDice createDice(TextureRegion[] redDiceRegions, TextureRegion[] blueDiceRegions, TextureRegion[] greenDiceRegions,
                                TextureRegion[] yellowDiceRegions, float diceScale, Rectangle diceBounds, float diceWidth,
                                float diceHeight) {
        GameDice dice;
        if (this._game.data.isFasterDice) {
            // GameDiceNew is used with the faster-dice texture set and pairs with
            // playDiceRollingDynamicsNew; the plain GameDice pairs with the old dynamics. Both
            // take the red regions as their starting skin.
            dice = new GameDiceNew(this, redDiceRegions, diceScale, diceBounds);
        } else {
            dice = new GameDice(this, redDiceRegions, diceScale, diceBounds);
        }
        dice.setDiceSkins(redDiceRegions, blueDiceRegions, greenDiceRegions, yellowDiceRegions);
        dice.setSize(diceWidth, diceHeight);
        this.stage.addActor(dice);
        return dice;
    }

    /**
     * Lays the six dice in a row exactly as wide as the board: five equal gaps of (boardWidth -
     * 6w) * 0.2, with the row's left edge at centre - 3w - 2.5 gaps. For board x 0, width 1080 and
     * w 154: gap 31.2, startX 540 - 462 - 78 = 0. The row sits 1.5 dice heights below the board
     * bottom, and demergeDices reuses the same formula.
     */
    private void setRealDiceSkinAndPositions() {
        float boardCenter = boardBounds.x + boardBounds.width * 0.5f;
        float spaceWidthFor6 = (boardBounds.width - this.realDices[0].getWidth() * 6.0f) * 0.2f;
        float startX = boardCenter - this.realDices[0].getWidth() * 3.0f - spaceWidthFor6 * 2.5f;
        for (int index = 0; index < this.realDices.length; index++) {
            this.realDices[index].setCurrentDiceSkin(this._game.data.whoIsTurnNow);
            this.realDices[index].setX(startX + this.realDices[0].getWidth() * index + spaceWidthFor6 * index);
            this.realDices[index].setY(boardBounds.y - this.realDices[0].getHeight() * 1.5f);
        }
    }

    /**
     * Buttons are 9% of the width on a row at 93.75% of the height. The message button starts at
     * 114.5% of the height, above the top edge and out of view; popupNewMessage tweens it down
     * onto the row and opening the chat tweens it back up. Chat, message and emoji buttons show
     * only in online matches.
     */
    private void initGameButtons(int screenWidth, int screenHeight) {
        float buttonSize = screenWidth * 0.09f;
        float buttonY = screenHeight * 0.9375f;

        this.closeButton = createGameButton("btn_close", buttonSize, screenWidth * 0.025f, buttonY);
        this.emojiButton = createEmojiGameButton(buttonSize, screenWidth * 0.275f, buttonY);
        this.statsButton = createGameButton("btn_stats", buttonSize, screenWidth * 0.4f, buttonY);
        this.ratingButton = createGameButton("btn_rating", buttonSize, screenWidth * 0.525f, buttonY);
        this.soundButton = createGameButton("btn_sound", buttonSize, screenWidth * 0.65f, buttonY);
        this.smilyButton = createGameButton("btn_smily", buttonSize, screenWidth * 0.775f, buttonY);
        this.chatButton = createChatGameButton(buttonSize, screenWidth * 0.90f, buttonY);
        this.messageButton = createGameButton("btn_message", buttonSize, this._game.isOnlineMatch ? screenWidth * 0.15f : screenWidth * 0.20f, screenHeight * 1.145f);
        this.chatButton.setVisible(this._game.isOnlineMatch);
        this.messageButton.setVisible(this._game.isOnlineMatch);
        this.emojiButton.setVisible(this._game.isOnlineMatch);
    }

    private GameButton createGameButton(String strTexture, float buttonSize, float x, float y) {
        GameButton gameButton = new GameButton(ImageLoader.getTexture(strTexture));
        gameButton.setBounds(x, y, buttonSize, buttonSize);
        this.stage.addActor(gameButton);
        return gameButton;
    }

    private ChatGameButton createChatGameButton(float buttonSize, float x, float y) {
        ChatGameButton gameButton = new ChatGameButton(ImageLoader.getTexture("btn_chat"));
        gameButton.setBounds(x, y, buttonSize, buttonSize);
        this.stage.addActor(gameButton);
        return gameButton;
    }

    private EmojiGameButton createEmojiGameButton(float buttonSize, float x, float y) {
        EmojiGameButton gameButton;
        // A percentage of -1 marks emoji files as present. Otherwise it starts at 0 and is later
        // updated by emojisDownloading, then set to -1 by emojisDownloaded.
        int emojiPercentage = this._game.data.emojiFilesExist ? -1 : 0;
        gameButton = new EmojiGameButton(ImageLoader.getTexture("btn_emoji"), emojiPercentage);
        gameButton.setBounds(x, y, buttonSize, buttonSize);
        this.stage.addActor(gameButton);
        return gameButton;
    }

    /**
     * Four indicators share the same three textures. showCoinIndicators fills them in list order,
     * so at most four coins can be offered.
     */
    private void initCoinIndicators() {
        TextureRegion indicatorSmall = ImageLoader.getTexture("indicator_s");
        TextureRegion indicatorMedium = ImageLoader.getTexture("indicator_m");
        TextureRegion indicatorLarge = ImageLoader.getTexture("indicator_l");

        this.coinIndicators = new ArrayList<GameCoinIndicator>();
        this.coinIndicators.add(new GameCoinIndicator(indicatorSmall, indicatorMedium, indicatorLarge));
        this.coinIndicators.add(new GameCoinIndicator(indicatorSmall, indicatorMedium, indicatorLarge));
        this.coinIndicators.add(new GameCoinIndicator(indicatorSmall, indicatorMedium, indicatorLarge));
        this.coinIndicators.add(new GameCoinIndicator(indicatorSmall, indicatorMedium, indicatorLarge));

        for (GameCoinIndicator gameCoinIndicator : this.coinIndicators) {
            this.stage.addActor(gameCoinIndicator);
        }
    }

    @Override
    public void update(float delta) {
        if (this.loadEmojis) {
            this.loadEmojis = false;
            if (ImageLoader.loadEmojis()) {
                addEmojis();
            } else {
                // A failed load marks the files missing and resets the button to 0%, so the next
                // tap on the emoji button starts the download again.
                this._game.data.emojiFilesExist = false;
                this.emojiButton.setPercentage(0);
            }
        }

        this.stateTime += delta;
        renderView();
        this.stage.act(delta);
        gameLoop(delta);
        this.tweenManager.update(delta);
    }

    private void renderView() {
        // clear the screen with the given RGB color
        Gdx.gl.glClearColor(255, 255, 255, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        this._game.camera.update();
        this._game.spriteBatch.setProjectionMatrix(this._game.camera.combined);
        this._game.spriteCache.setProjectionMatrix(this._game.camera.combined);

        // start the cached sprite batch
        this._game.spriteCache.begin();
        this._game.spriteCache.draw(this.cacheId);
        this._game.spriteCache.end();
        // now the sprite batch is drawn on top of the already drawn cache

        // start the sprite batch
        this._game.spriteBatch.begin();
        this._game.spriteBatch.draw(boardTexture, boardBounds.x, boardBounds.y, boardBounds.width, boardBounds.height);

        if (this._game.data.areStarCellsEnabled) {
            this.greenStarCell.draw(this._game.spriteBatch);
            this.redStarCell.draw(this._game.spriteBatch);
            this.blueStarCell.draw(this._game.spriteBatch);
            this.yellowStarCell.draw(this._game.spriteBatch);
        }

        // Text drawing is wrapped so that a font or layout that is not ready yet skips the text
        // for this frame instead of ending the batch abnormally.
        try {
            messageFont.draw(this._game.spriteBatch, glyphLayoutInstruction, 0, this.messageY);
            logFont.draw(this._game.spriteBatch, glyphLayoutLog, 0, this.logY);
            messageGreenFont.draw(this._game.spriteBatch, glyphLayoutGreenScore, 0, this.scoreY2);
            messageRedFont.draw(this._game.spriteBatch, glyphLayoutRedScore, this.playerScoreX2, this.scoreY2);
            messageBlueFont.draw(this._game.spriteBatch, glyphLayoutBlueScore, this.playerScoreX2, this.scoreY1);
            messageYellowFont.draw(this._game.spriteBatch, glyphLayoutYellowScore, 0, this.scoreY1);
        } catch (Exception ex) {
            //
        }

        this._game.spriteBatch.end();
        this.stage.draw();

        // Each effect draws from stateTime and switches itself back to NONE once stateTime passes
        // its cut-off (0.6 s stars, 0.8 s cracker, 0.5 s cloud).
        switch (this.particleAnimation) {
            case NONE:
                break;
            case COIN_ENTRY_BOARD:
                if (this.stateTime < 0.6f)
                {
                    this._game.spriteBatch.begin();
                    this._game.spriteBatch.draw(this.starAnimation.getKeyFrame(this.stateTime),
                            this.animBounds.x, this.animBounds.y, this.animBounds.width, this.animBounds.height);
                    this._game.spriteBatch.end();
                } else {
                    this.particleAnimation = ParticleAnimation.NONE;
                }
                break;
            case COIN_REACH_HOME:
                if (this.stateTime < 0.8f) {
                    this._game.spriteBatch.begin();
                    this._game.spriteBatch.draw(this.crackerAnimation.getKeyFrame(this.stateTime),
                            this.animBounds.x, this.animBounds.y, this.animBounds.width, this.animBounds.height);
                    this._game.spriteBatch.end();
                } else {
                    this.particleAnimation = ParticleAnimation.NONE;
                }
                break;
            case COIN_REACH_LAUNCH_PAD:
                if (this.stateTime < 0.5f) {
                    this._game.spriteBatch.begin();
                    this._game.spriteBatch.draw(this.cloudAnimation.getKeyFrame(this.stateTime),
                            this.animBounds.x, this.animBounds.y, this.animBounds.width, this.animBounds.height);
                    this._game.spriteBatch.end();
                } else {
                    this.particleAnimation = ParticleAnimation.NONE;
                }
                break;
            default:
                break;

        }
    }

    /**
     * True only while a popup is active and the popup awaiting an answer is the exit popup.
     */
    private boolean isExitPopupShown() {
        return this.popupStatus != PopupStates.NONE && this.popupType == PopupTypes.POPUP_EXIT_SHOWING;
    }

    /**
     * Handles the timed states. lastDelta accumulates frame time and is shared by all of them;
     * each resets it when it fires, so a new state always waits its full delay. For example,
     * WAITING_NEXT_PLAYER calls nextTurn once at least 0.5 s has built up.
     */
    void gameLoop(float deltaTime) {
        switch (this.gameStatus) {
            case GAME_START:
                if (!this._game.isOnlineMatch) {
                    //GAME IS STARTING
                    this.lastDelta += deltaTime;
                    if (this.lastDelta > 0.5f) {
                        this.lastDelta = 0;
                        startGame();
                    }
                }
                break;
            case PLAYER_WON:
                // A win pauses for one second, then passes the turn with the repeat flag cleared
                // so the winner does not roll again.
                this.lastDelta += deltaTime;
                if (this.lastDelta > 1.0f) {
                    this.lastDelta = 0;
                    this.isSamePlayerTurnAgain = false;
                    nextTurn();
                }
                break;
            case WAITING_NEXT_PLAYER:
                this.lastDelta += deltaTime;
                if (this.lastDelta > 0.5f) {
                    this.lastDelta = 0;
                    nextTurn();
                }
                break;
            case WAITING_ANDROID:
                this.lastDelta += deltaTime;
                if (this.lastDelta > 0.5f) {
                    this.lastDelta = 0;
                    // The computer's roll: with real dice it picks a face from 1 to 6 directly,
                    // otherwise the virtual dice rolls with a fresh random result. Either path
                    // moves gameStatus out of WAITING_ANDROID for the cases handled in
                    // processAutoCoinSelection.
                    if (this.targetGameStatus == GameStates.DICE_ROLLING) {
                        if (this._game.data.isRealDice) {
                            rollRealDice(MathUtils.random(1, 6));
                        } else {
                            rollVirtualDice(false);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void startGame() {
        prepareDiceAndPlayers();
    }

    /**
     * Switches to offline play: the board converts the players, the current turn is prepared
     * again, and online avatar and flag actors are removed. They are collected first and removed
     * afterwards, so the stage's actor array is not changed while it is being walked.
     */
    private void changeMatchToOffline() {
        this._game.isOnlineMatch = false;
        this.gameBoard.changePlayersToOffline();
        prepareDiceAndPlayers();

        //Remove online profiles images from Stage..
        Array<Actor> actors = this.stage.getActors();
        List<Actor> unwantedImages = new ArrayList<Actor>();
        for (int index = 0; index < actors.size; index++) {
            Actor actor = actors.get(index);
            if (actor instanceof PlayerAvatar || actor instanceof PlayerFlag) {
                unwantedImages.add(actor);
            }
        }
        for (Actor actor : unwantedImages) {
            actor.remove();
        }
    }

    /**
     * Sets GAME_OVER, which stops gameLoop, turns the close button into a direct exit and makes
     * isGameOver return true, then reports the final data to the listener.
     */
    private void gameOver() {
        setBoardInstruction("Game Over!..");
        this.gameStatus = GameStates.GAME_OVER;
        this._game.gameListener.gameOver(this._game.data);
    }

    /**
     * Sets up the current player's turn. With multi-colour dice, the skin follows whoIsTurnNow.
     * Online, the self player waits for a touch throw while an opponent's turn waits for a network
     * event. Offline, a human waits for a touch and the computer goes through WAITING_ANDROID.
     * Indicators from the previous turn are always hidden.
     */
    private void prepareDiceAndPlayers() {
        if (this._game.data.isMultiColorDice) {
            if (this._game.data.isRealDice) {
                for (RealGameDice realGameDice : this.realDices) {
                    realGameDice.setCurrentDiceSkin(this._game.data.whoIsTurnNow);
                }
            } else {
                this.gameDice.setCurrentDiceSkin(this._game.data.whoIsTurnNow);
            }
        }
        if (this._game.isOnlineMatch) {
            if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_SELF_THROW_DICE;
                this._game.gameListener.selfPlayerToRollDice();
                setBoardInstruction("Your turn " + (this.isSamePlayerTurnAgain ? "again!.." : "now!.."));
            } else {
                this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_OPPONENT_THROW_DICE;
                this._game.gameListener.opponentToRollDice(this.gameBoard.currentPlayer.getPlayerCoinType(), this.gameBoard.getTopScore(), this.gameBoard.currentPlayer.getScore());
                setBoardInstruction(this.gameBoard.currentPlayer.getPlayerName() + " turn " + (this.isSamePlayerTurnAgain ? "again!.." : "now!.."));
                // An opponent throw that arrived before this state existed is replayed now from
                // the head of the queue.
                executeOnlineCommandQueue();
            }
        } else {
            if (this.gameBoard.isCurrentPlayerTypePlayer()) {
                this.gameStatus = GameStates.WAITING_OFFLINE_PLAYER_THROW_DICE;
            } else {
                askAndroidToThrowDice();
            }
            setBoardInstruction(this.gameBoard.currentPlayer.getPlayerName() + " turn " + (this.isSamePlayerTurnAgain ? "again!.." : "now!.."));
        }

        hideAllCoinIndicators();
    }

    /**
     * Pairs the i-th indicator with the i-th coin index; board coordinates are passed so each
     * indicator can place itself over its coin.
     */
    private void showCoinIndicators(List<Integer> coinIndexList) {
        for (int index = 0; index < coinIndexList.size(); index++) {
            this.coinIndicators.get(index).setGameCoin(this.gameBoard.getCurrentPlayerCoin(coinIndexList.get(index)), boardBounds.x, boardBounds.y);
        }
    }

    private void hideAllCoinIndicators() {
        for (GameCoinIndicator coinIndicator : this.coinIndicators) {
            coinIndicator.hide();
        }
    }

    /**
     * Sets the delayed computer roll in motion: gameLoop waits 0.5 s in WAITING_ANDROID, then acts
     * on targetGameStatus.
     */
    private void askAndroidToThrowDice() {
        this.targetGameStatus = GameStates.DICE_ROLLING;
        this.gameStatus = GameStates.WAITING_ANDROID;
    }

    /**
     * Marks the popup as the self player's even when it is not their turn, because disconnect
     * popups concern the local device.
     */
    private void displayPopupOnlineSelf(PopupTypes popupTypes) {
        this.popupStatus = PopupStates.POPUP_SHOWING_ONLINE_SELF;
        this.popupType = popupTypes;
        showPopupWindow();
    }

    /**
     * Records who owns the popup before opening it; touchUp ignores all input until a
     * popup...Pressed method resets popupStatus to NONE.
     */
    private void displayPopup(PopupTypes popupTypes) {
        setPopupStatus();
        this.popupType = popupTypes;
        showPopupWindow();
    }

    /**
     * Routes popupType to the listener call that opens that dialog; types without a case here open
     * nothing.
     */
    private void showPopupWindow() {
        switch (this.popupType) {
            case POPUP_EXIT_SHOWING:
                this._game.gameListener.showExitPopup();
                break;
            case COIN_CUT:
                this._game.gameListener.showCoinCutPopup();
                break;
            case ONLINE_OPPONENT_DROP_WITH_NO_PLAYERS:
                this._game.gameListener.showLastOpponentDropPopup(this.totalOpponentsDropped);
                break;
            case ONLINE_SELF_DROP:
                this._game.gameListener.showSelfPlayerDropPopup();
                break;
            case WHICH_COIN:
                this._game.gameListener.showWhichCoinPopup();
                break;
            case CANNOT_MOVE_COIN:
                this._game.gameListener.showCannotMoveCoinPopup();
                break;
            case CANNOT_ENTER_HOUSE_WITH_MULTIPLE_CHOICES:
                this._game.gameListener.showCannotEnterPopup(true);
                break;
            case CANNOT_ENTER_HOUSE_WITH_SINGLE_CHOICE:
                this._game.gameListener.showCannotEnterPopup(false);
                break;
            default:
                break;
        }
    }

    /**
     * The owner is POPUP_SHOWING_ONLINE_SELF or _OPPONENT depending on whose turn it is online,
     * and POPUP_SHOWING_OFFLINE otherwise.
     */
    private void setPopupStatus() {
        if (this._game.isOnlineMatch) {
            if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                this.popupStatus = PopupStates.POPUP_SHOWING_ONLINE_SELF;
            } else {
                this.popupStatus = PopupStates.POPUP_SHOWING_ONLINE_OPPONENT;
            }
        } else {
            this.popupStatus = PopupStates.POPUP_SHOWING_OFFLINE;
        }
    }

    private void cancelPopup() {
        this.popupStatus = PopupStates.NONE;
    }

    /**
     * Removes an opponent who disconnected while at least two others keep playing.
     * droppedPlayerIndex is read as a CoinType ordinal, the player's stored name becomes
     * "[DISCONNECTED]", and the player is marked not playing before the score label is rebuilt. If
     * it was their turn, the turn passes at once without a repeat.
     */
    private void dropThePlayerFromOnlineMatch() {
        GameData.CoinType coinTypeOfPlayerDropped = GameData.CoinType.values()[this.droppedPlayerIndex];
        GamePlayer playerDropped;
        switch (coinTypeOfPlayerDropped) {
            case BLUE:
                playerDropped = this.gameBoard.bluePlayer;
                this._game.data.bluePlayerData.name = "[DISCONNECTED]";
                break;
            case GREEN:
                playerDropped = this.gameBoard.greenPlayer;
                this._game.data.greenPlayerData.name = "[DISCONNECTED]";
                break;
            case RED:
                playerDropped = this.gameBoard.redPlayer;
                this._game.data.redPlayerData.name = "[DISCONNECTED]";
                break;
            case YELLOW:
                playerDropped = this.gameBoard.yellowPlayer;
                this._game.data.yellowPlayerData.name = "[DISCONNECTED]";
                break;
            default:
                playerDropped = null;
                break;
        }
        playerDropped.setPlayerNotPlaying();
        updatePlayerScore(playerDropped);
        if (this.gameBoard.currentPlayer == playerDropped) {
            hideAllCoinIndicators();
            this.isSamePlayerTurnAgain = false;
            nextTurn();
        }
    }

    /**
     * Marks every life of the dropped colour as lost, using the same ordinal mapping as
     * dropThePlayerFromOnlineMatch.
     */
    private void setDroppedPlayerLifesLost() {
        GameData.CoinType coinTypeOfPlayerDropped = GameData.CoinType.values()[this.droppedPlayerIndex];
        switch (coinTypeOfPlayerDropped) {
            case BLUE:
                this.gameBoard.bluePlayer.setAllLifesLost();
                break;
            case GREEN:
                this.gameBoard.greenPlayer.setAllLifesLost();
                break;
            case RED:
                this.gameBoard.redPlayer.setAllLifesLost();
                break;
            case YELLOW:
                this.gameBoard.yellowPlayer.setAllLifesLost();
                break;
        }
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        Vector2 touchPoint = this.stage.screenToStageCoordinates(new Vector2(screenX, screenY));
        switch (this.popupStatus) {
            case NONE:
                Actor hitActor = this.stage.hit(touchPoint.x, touchPoint.y, true);
                if (hitActor instanceof GameButton) {
                    if (hitActor == this.soundButton) {
                        {
                            this._game.data.isSoundEnabled = !this._game.data.isSoundEnabled;
                            setSoundButtonTexture();
                        }
                    } else if (hitActor == this.ratingButton) {
                        this._game.gameListener.ratingButtonPressed();
                    } else if (hitActor == this.statsButton) {
                        this._game.gameListener.statsButtonPressed();
                    } else if (hitActor == this.chatButton || hitActor == this.messageButton) {
                        if (this._game.isOnlineMatch) {
                            this.chatButton.chatSeen();
                            this._game.gameListener.showChatDialog();
                            // Opening the chat slides the message button back above the screen
                            // (114.5% of the height), undoing the slide-in from popupNewMessage.
                            Tween.to(this.messageButton, 0, 0.25f).target(1.145f * Gdx.graphics.getHeight()).ease(Quad.OUT).start(this.tweenManager);
                        } else {
                            setBoardInstruction("Not Available in Offline Match!..");
                        }
                        return false;
                    } else if (hitActor == this.smilyButton) {
                        // After the game is over the smiley button is ignored and the tap falls
                        // through to close the panels.
                        if (this.gameStatus != GameStates.GAME_OVER) {
                            drawEmoticons();
                            return false;
                        }
                    } else if (hitActor == this.closeButton) {
                        userPressedExit();
                    } else if (hitActor == this.emojiButton) {
                        drawEmojis();
                        return false;
                    }
                } else if (hitActor instanceof GameEmoticon) {
                    emoticonSelected(((GameEmoticon) hitActor).getEmotion());
                } else if (hitActor instanceof GameEmoji) {
                    emojiSelected((GameEmoji) hitActor);
                }

                if (this.gameStatus == GameStates.WAITING_OFFLINE_PLAYER_THROW_DICE || this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_SELF_THROW_DICE) {
                    if (this._game.data.isRealDice) {
                        if (hitActor instanceof RealGameDice) {
                            // Converts the hit die into a face: the counter increments before the
                            // comparison, so the third die in the array gives 3.
                            int realDiceNumber = 0;
                            for (RealGameDice realGameDice : this.realDices) {
                                realDiceNumber++;
                                if (realGameDice == hitActor) {
                                    break;
                                }
                            }
                            rollRealDice(realDiceNumber);
                        }
                    } else {
                        // A virtual throw finishes only when touchDown or touchDragged marked the
                        // dice as touched; endPoint is stored with y flipped, like startPoint, so
                        // the dynamics see a y-up vector.
                        this.endPoint = new Vector2(screenX, Gdx.graphics.getHeight() - screenY);
                        if (this.gameDice.touchStatus == GameDice.DiceTouchStates.DICE_TOUCHED) {
                            rollVirtualDice(false);
                        }
                    }
                } else if (this.gameStatus == GameStates.WAITING_OFFLINE_PLAYER_CHOOSE_COIN || this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_SELF_CHOOSE_COIN) {
                    // The first indicator under the touch wins. A tap outside every indicator
                    // keeps the choose-coin state, so the player can try again.
                    for (GameCoinIndicator coinIndicator : this.coinIndicators) {
                        if (coinIndicator.isTouched(touchPoint.x, touchPoint.y)) {
                            coinIsSelected(coinIndicator.gameCoin.getIndex());
                            break;
                        }
                    }
                    hideEmoticons();
                    hideEmojis();
                    return false;
                }
                break;
        }
        hideEmoticons();
        hideEmojis();
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // A virtual throw starts on touchDown only when no popup is open and a local player is due
        // to throw.
        if (this.popupStatus == PopupStates.NONE && !this._game.data.isRealDice &&
                (this.gameStatus == GameStates.WAITING_OFFLINE_PLAYER_THROW_DICE || this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_SELF_THROW_DICE)) {
            prepareDiceTouchStart(screenX, screenY);
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (this.popupStatus == PopupStates.NONE && !this._game.data.isRealDice &&
                (this.gameStatus == GameStates.WAITING_OFFLINE_PLAYER_THROW_DICE || this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_SELF_THROW_DICE)) {
            // Dragging onto the dice after a touch that began elsewhere still starts a throw,
            // because the start point is taken at the first dragged position over the dice.
            if (this.gameDice.touchStatus == GameDice.DiceTouchStates.DICE_NOT_TOUCHED) {
                prepareDiceTouchStart(screenX, screenY);
            }
        }
        return false;
    }

    @Override
    public void animationComplete(GameAnimatedEmoji sourceEmoji) {
        // Called by the animated emoji when it finishes; removing it from the stage lets the same
        // instance be prepared and added again later.
        sourceEmoji.remove();
    }

    /**
     * Once the game is over the exit goes through directly; otherwise the exit popup asks for
     * confirmation.
     */
    private void userPressedExit() {
        if (this.gameStatus == GameStates.GAME_OVER) {
            this._game.gameListener.exitPressed();
        } else {
            displayPopup(PopupTypes.POPUP_EXIT_SHOWING);
        }
    }

    /**
     * Online only, because getOnlinePlayerSelf is null offline. Indexes 0 to 8 (the first row
     * built by addEmojis) play at the sender's own launch origin and are broadcast. Higher indexes
     * are thrown at an opponent: directly when two players remain or the game is over, or after
     * the listener asks which opponents when more remain, with the throw finishing in
     * opponentsSelectedForEmoji.
     */
    private void emojiSelected(GameEmoji gameEmoji) {
        GamePlayer player = this.gameBoard.getOnlinePlayerSelf();
        if (player != null) {
            setAnimojisPosition(player.getPlayerCoinType());
            int emojiSelected = this.gameEmojis.indexOf(gameEmoji);
            if (emojiSelected < 9) {
                this.animatedEmoji1.prepare(emojiSelected, this);
                this.stage.addActor(this.animatedEmoji1);
                this._game.gameListener.onlineEventEmojiChosen(emojiSelected);
            } else if (this.gameStatus == GameStates.GAME_OVER) {
                launchEmoji(this.animatedEmoji1, emojiSelected, this.gameBoard.getSelfPlayersOpponentCoinType());
                this._game.gameListener.onlineEventEmojiChosen(emojiSelected);
            } else {
                //Game not over yet
                int totalPlayers = this.gameBoard.getTotalPlayersAvailable();
                if (totalPlayers == 2) {
                    //YOU TO SEND TO OPPONENT EMOJI
                    launchEmoji(this.animatedEmoji1, emojiSelected, this.gameBoard.getSelfPlayersOpponentCoinType());
                    this._game.gameListener.onlineEventEmojiChosen(emojiSelected);
                } else if (totalPlayers > 2) {
                    //SHOW COIN SELECTION DIALOG
                    this._game.gameListener.askForOpponentsToSendEmoji(emojiSelected);
                }
            }
        }
    }

    /**
     * Online, the choice is broadcast with the self player's coin type and the emotion value, and
     * it is shown only before game over. Offline, it applies to whoever's turn it is. A null
     * player means nothing is shown.
     */
    void emoticonSelected(GameEmoticon.Emotion emotion) {
        GamePlayer player = null;
        if (this._game.isOnlineMatch) {
            if (this.gameStatus != GameStates.GAME_OVER) {
                player = this.gameBoard.getOnlinePlayerSelf();
                if (player != null) {
                    this._game.gameListener.onlineEventEmoticonsChosen(player.data.coinType.getValue(), emotion.getValue());
                }
            }
        } else {
            player = this.gameBoard.currentPlayer;
        }
        if (player != null) {
            setEmotion(player, emotion);
        }
    }

    /**
     * Maps each Emotion to the matching face change on the player's avatar;
     * onlineEventEmoticonsChoosen reuses it for emotions received from others.
     */
    private void setEmotion(GamePlayer player, GameEmoticon.Emotion emotion) {
        switch (emotion) {
            case ANGRY:
                player.setPlayerAngry();
                break;
            case BAD:
                player.setPlayerBad();
                break;
            case HAPPY:
                player.setPlayerHappy();
                break;
            case NORMAL:
                player.setPlayerNormal();
                break;
            case SAD:
                player.setPlayerSad();
                break;
        }
    }

    /**
     * Toggles the emoji panel; the first emoji's visibility decides which way. Opening slides each
     * emoji out from the chat button's x to its slot, 1.2 button widths apart, and expects the 18
     * actors that addEmojis creates. Without emoji files it asks the game to download them
     * instead.
     */
    private void drawEmojis() {
        if (this._game.data.emojiFilesExist && this.gameEmojis.size() != 0) {
            if (this.gameEmojis.get(0).isVisible()) {
                hideEmojis();
            } else {
                float x = this.chatButton.getX();
                float xOffset = this.emojiButton.getWidth() * 1.2f;
                for (int index = 0; index < 9; index++) {
                    animateEmoji(this.gameEmojis.get(index), this.chatButton.getX(), x);
                    x -= xOffset;
                }
                x = this.chatButton.getX();
                for (int index = 9; index < 18; index++) {
                    animateEmoji(this.gameEmojis.get(index), this.chatButton.getX(), x);
                    x -= xOffset;
                }
            }
        } else {
            this._game.downloadEmoji();
        }
    }

    private void hideEmojis() {
        for (GameEmoji gameEmoji : this.gameEmojis) {
            gameEmoji.setVisible(false);
        }
    }

    @Override
    public void emojisDownloaded() {
        this.emojiButton.setPercentage(-1);
        this.loadEmojis = true;
    }

    @Override
    public void emojisDownloading(int percentage) {
        this.emojiButton.setPercentage(percentage);
    }

    @Override
    public void opponentsSelectedForEmoji(List<String> coinTypesList, int emojiPressed) {
        if (coinTypesList.size() > 0) {
            launchEmoji(this.animatedEmoji1, emojiPressed, this.gameBoard.getPlayerCoinType(coinTypesList.get(0)));
        }

        if (coinTypesList.size() > 1) {
            launchEmoji(this.animatedEmoji2, emojiPressed, this.gameBoard.getPlayerCoinType(coinTypesList.get(1)));
        }

        if (coinTypesList.size() > 2) {
            launchEmoji(this.animatedEmoji3, emojiPressed, this.gameBoard.getPlayerCoinType(coinTypesList.get(2)));
        }
    }

    /**
     * Builds two rows of nine hidden emojis, right to left from the chat button, each step 1.2
     * button widths. The first row sits 1.1 button heights below the emoji button and the second
     * 1.1 more. Insertion order defines the index that emojiSelected and the network use:
     * first-row items get 0 to 8, second-row items 9 to 17.
     */
    private void addEmojis() {
        float y = this.emojiButton.getY() - this.emojiButton.getHeight() * 1.1f;
        float x = this.chatButton.getX();
        float xOffset = this.emojiButton.getWidth() * 1.2f;

        addEmojiToStage(GameData.Emoji.THINK, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.COOL, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.CRY, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.FURY, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.QUITE, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.ANGRY, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.LAUGH, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.SAD, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.HAPPY, x, y);
        x -= xOffset;

        y = y - this.emojiButton.getHeight() * 1.1f;
        x = this.chatButton.getX();

        addEmojiToStage(GameData.Emoji.COIN, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.BOMB, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.PUNCH, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.CROSS_FINGERS, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.VICTORY, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.THUMBS_UP, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.HAND_SHAKE, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.CLAPS, x, y);
        x -= xOffset;

        addEmojiToStage(GameData.Emoji.BYE_BYE, x, y);
    }

    /**
     * Emojis are created once, sized like the emoji button and left hidden; drawEmojis and
     * hideEmojis only toggle visibility.
     */
    private void addEmojiToStage(GameData.Emoji emoji, float x, float y) {
        GameEmoji gameEmoji = new GameEmoji(emoji);
        gameEmoji.setSize(this.emojiButton.getWidth(), this.emojiButton.getHeight());
        gameEmoji.setPosition(x, y);
        this.stage.addActor(gameEmoji);
        this.gameEmojis.add(gameEmoji);
        gameEmoji.setVisible(false);
    }

    /**
     * Places the emoji at x1 and tweens it for 0.25 s with Quad.OUT toward the values (x2, x1)
     * through the registered emoji accessor.
     */
    private void animateEmoji(GameEmoji emoji, float x1, float x2) {
        emoji.setVisible(true);
        emoji.setX(x1);
        Tween.to(emoji, 0, 0.25f).target(x2, x1).ease(Quad.OUT).start(this.tweenManager);
    }

    /**
     * Toggles the emoticon panel. Unlike the emojis, emoticons are created fresh each time,
     * coloured for the self player online or the current player offline, and placed 1.2 button
     * widths apart leftward from the smiley button. Each tween's target reads the slot x before
     * setX moves the actor back to the button; the start values are read when the manager first
     * updates the tween, so each face slides from the button to its slot.
     */
    private void drawEmoticons() {
        if (this.gameEmoticons.size() > 0) {
            hideEmoticons();
        } else {
            GameData.CoinType currentPlayerCoinType;
            if (this._game.isOnlineMatch) {
                currentPlayerCoinType = this.gameBoard.getOnlinePlayerSelfCoinType();
            } else {
                currentPlayerCoinType = this.gameBoard.currentPlayer.getPlayerCoinType();
            }
            // Online before the self player is known there is no colour, so no panel opens.
            if (currentPlayerCoinType == null) return;

            float y = this.smilyButton.getY() - this.smilyButton.getHeight() * 1.1f;
            float x = this.smilyButton.getX();

            GameEmoticon gameEmoticon = addEmoticonToStage(GameEmoticon.Emotion.HAPPY, currentPlayerCoinType, x, y);
            Tween.to(gameEmoticon, 0, 0.25f).target(gameEmoticon.getX(), this.smilyButton.getX()).ease(Quad.OUT).start(this.tweenManager);
            gameEmoticon.setX(this.smilyButton.getX());
            this.gameEmoticons.add(gameEmoticon);

            x = x - this.smilyButton.getWidth() * 1.2f;
            gameEmoticon = addEmoticonToStage(GameEmoticon.Emotion.SAD, currentPlayerCoinType, x, y);
            Tween.to(gameEmoticon, 0, 0.25f).target(gameEmoticon.getX(), this.smilyButton.getX()).ease(Quad.OUT).start(this.tweenManager);
            gameEmoticon.setX(this.smilyButton.getX());
            this.gameEmoticons.add(gameEmoticon);

            x = x - this.smilyButton.getWidth() * 1.2f;
            gameEmoticon = addEmoticonToStage(GameEmoticon.Emotion.ANGRY, currentPlayerCoinType, x, y);
            Tween.to(gameEmoticon, 0, 0.25f).target(gameEmoticon.getX(), this.smilyButton.getX()).ease(Quad.OUT).start(this.tweenManager);
            gameEmoticon.setX(this.smilyButton.getX());
            this.gameEmoticons.add(gameEmoticon);

            x = x - this.smilyButton.getWidth() * 1.2f;
            gameEmoticon = addEmoticonToStage(GameEmoticon.Emotion.BAD, currentPlayerCoinType, x, y);
            Tween.to(gameEmoticon, 0, 0.25f).target(gameEmoticon.getX(), this.smilyButton.getX()).ease(Quad.OUT).start(this.tweenManager);
            gameEmoticon.setX(this.smilyButton.getX());
            this.gameEmoticons.add(gameEmoticon);

            x = x - this.smilyButton.getWidth() * 1.2f;
            gameEmoticon = addEmoticonToStage(GameEmoticon.Emotion.NORMAL, currentPlayerCoinType, x, y);
            Tween.to(gameEmoticon, 0, 0.25f).target(gameEmoticon.getX(), this.smilyButton.getX()).ease(Quad.OUT).start(this.tweenManager);
            gameEmoticon.setX(this.smilyButton.getX());
            this.gameEmoticons.add(gameEmoticon);
        }
    }

    /**
     * Clearing the list matters: drawEmoticons treats a non-empty list as "panel open".
     */
    private void hideEmoticons() {
        for (GameEmoticon gameEmoticon : this.gameEmoticons) {
            gameEmoticon.remove();
        }
        this.gameEmoticons.clear();
    }

    private GameEmoticon addEmoticonToStage(GameEmoticon.Emotion emotion, GameData.CoinType emotionColor, float x, float y) {
        GameEmoticon gameEmoticon = new GameEmoticon(emotion, emotionColor);
        gameEmoticon.setSize(this.smilyButton.getWidth(), this.smilyButton.getHeight());
        gameEmoticon.setPosition(x, y);
        this.stage.addActor(gameEmoticon);
        return gameEmoticon;
    }

    /**
     * All effect sounds play at half volume and only while sound is enabled.
     */
    private void playSoundForDiceTouch() {
        if (this._game.data.isSoundEnabled) {
            this.soundDiceTouch.play(0.5f);
        }
    }

    private void playSoundForCoinCut() {
        if (this._game.data.isSoundEnabled) {
            this.soundCoinCut.play(0.5f);
        }
    }

    private void playSoundForCoinStepping() {
        if (this._game.data.isSoundEnabled) {
            this.soundCoinMove.play(0.5f);
        }
    }

    @Override
    public void coinIsStepped() {
        playSoundForCoinStepping();
    }

    @Override
    public void coinEnteredSafeCell(Rectangle rectangle) {
        if (this._game.data.isSoundEnabled) {
            this.soundCoinMove.play(0.5f);
        }
        this.animBounds.x = this.gameBoard.getX() + rectangle.getX();
        this.animBounds.y = this.gameBoard.getY() + rectangle.getY();
        this.animBounds.width = rectangle.getWidth();
        this.animBounds.height = rectangle.getHeight();
        this.particleAnimation = ParticleAnimation.COIN_ENTRY_BOARD;
        this.stateTime = 0;
    }

    @Override
    public void coinReachedHome(Rectangle rectangle) {
        if (this._game.data.isSoundEnabled) {
            this.soundCheers.play(0.5f);
        }
        this.animBounds.x = this.gameBoard.getX() + rectangle.getX() - 2.0f * rectangle.width;
        this.animBounds.y = this.gameBoard.getY() + rectangle.getY() - 2.0f * rectangle.height;
        this.animBounds.width = 5.0f * rectangle.getWidth();
        this.animBounds.height = 5.0f * rectangle.getHeight();
        this.particleAnimation = ParticleAnimation.COIN_REACH_HOME;
        this.stateTime = 0;
    }

    @Override
    public void coinRetiredToLaunchPad(Rectangle rectangle) {
        this.animBounds.x = this.gameBoard.getX() + rectangle.getX() - 0.5f * rectangle.width;
        this.animBounds.y = this.gameBoard.getY() + rectangle.getY() - 0.5f * rectangle.height;
        this.animBounds.width = 2.0f * rectangle.getWidth();
        this.animBounds.height = 2.0f * rectangle.getHeight();
        this.particleAnimation = ParticleAnimation.COIN_REACH_LAUNCH_PAD;
        this.stateTime = 0;
    }

    /**
     * The touch becomes y-up, so on a 1920-high screen a touch at y 300 becomes 1620. A throw is
     * armed only if that point lies on the dice.
     */
    private void prepareDiceTouchStart(int screenX, int screenY) {
        this.startPoint = new Vector2(screenX, Gdx.graphics.getHeight() - screenY);
        if (this.gameDice.isTouched(this.startPoint.x, this.startPoint.y)) {
            this.gameDice.touchStatus = GameDice.DiceTouchStates.DICE_TOUCHED;
        }
    }

    /**
     * Real dice spread back into their row first. With opponents left, a repeat turn adds to the
     * counter and the listener hears once when it reaches exactly 3. When magicNo3Times is off,
     * the third repeat passes the turn anyway: the counter goes 1, 2, 3, then moveToNextPlayer
     * resets it. Without opponents the game ends.
     */
    private void nextTurn() {
        if (this._game.data.isRealDice) {
            demergeDices();
        }
        if (this.gameBoard.hasNextOpponentPlayers()) {
            if (this.isSamePlayerTurnAgain) {
                this.totalConcTimesMagicNoRolled += 1;
                if (this.totalConcTimesMagicNoRolled == 3) {
                    this._game.gameListener.magicNo3TimesThrown();
                }
                if (!this._game.data.magicNo3Times && this.totalConcTimesMagicNoRolled >= 3) {
                    this.isSamePlayerTurnAgain = false;
                    moveToNextPlayer();
                }
            } else {
                moveToNextPlayer();
            }
            prepareDiceAndPlayers();
        } else {
            gameOver();
        }
    }

    /**
     * The message font is chosen after the board moves the turn, since setMessageFont reads
     * whoIsTurnNow.
     */
    private void moveToNextPlayer() {
        this.gameBoard.moveToNextPlayer();
        setMessageFont();
        this.totalConcTimesMagicNoRolled = 0;
    }

    /**
     * Hands the chosen coin and roll to the board, then applies the rule that blocks entering the
     * house before a first cut. A human gets a popup whose answer comes back in
     * popupCannotEnterPressed. The computer moves without entering. When the rule is off or does
     * not apply, the coin may enter.
     */
    private void moveCoin(int currentPlayerCoinIndex) {
        this.gameBoard.setPlayerCurrentCoin(currentPlayerCoinIndex, this._game.data.magicDiceNo == this.diceResult, this.diceResult);

        if (!this._game.data.canEnterHouseWithoutCutting && !this.gameBoard.currentPlayer.hasCutOpponentCoinsOnce() &&
                this.gameBoard.isCurrentPlayerCoinEnteringHouse(this.diceResult)) {
            if (this.gameBoard.isCurrentPlayerTypePlayer()) {
                if (this.hasMultipleChoices) {
                    displayPopup(PopupTypes.CANNOT_ENTER_HOUSE_WITH_MULTIPLE_CHOICES);
                } else {
                    displayPopup(PopupTypes.CANNOT_ENTER_HOUSE_WITH_SINGLE_CHOICE);
                }
                this.hasMultipleChoices = false;
            } else {
                moveCurrentBoardCoin(false);
            }
        } else {
            moveCurrentBoardCoin(true);
        }
    }

    /**
     * Notifies the listener first, then enters COIN_MOVING; the board reports the end of the move
     * through coinIsMoved.
     */
    private void moveCurrentBoardCoin(boolean canEnterInHouse) {
        this._game.gameListener.coinMoveStarted(this.gameBoard.currentPlayer.isPlayerSelf(), this.gameBoard.getCurrentPlayerCurrentCoinIndex(),
                this.gameBoard.getCurrentPlayerCurrentCoinPosition());
        this.gameStatus = GameStates.COIN_MOVING;
        setBoardInstruction((this.gameBoard.isCurrentPlayerOnlineSelf() ? "Your" : this.gameBoard.currentPlayer.getPlayerName() + "'s") +
                " coin is moving" + (this.isSamePlayerTurnAgain ? " again!.." : "!.."));
        this.gameBoard.moveCoin(this.diceResult, canEnterInHouse);
    }

    /**
     * Real dice need no roll animation, so the result is known at once: the other dice merge
     * visually while coin selection starts in the same call.
     */
    private void rollRealDice(int face) {
        playSoundForDiceTouch();
        this.diceResult = (short) face;
        mergeDices();
        diceIsRolled();
    }

    /**
     * Every die except the rolled face (index diceResult - 1, so 4 keeps index 3) bounces to that
     * die's x in 0.25 s. Each tween carries its die as user data, so onEvent hides it on
     * completion.
     */
    private void mergeDices() {
        this.realDiceVisibility = false;
        Timeline timeline = Timeline.createSequence();
        timeline.beginParallel();
        for (int index = 0; index < this.realDices.length; index++) {
            if (index != this.diceResult - 1) {
                timeline.push(Tween.to(this.realDices[index], 1, 0.25f).target(this.realDices[this.diceResult - 1].getX()).ease(Bounce.OUT).setUserData(this.realDices[index]).setCallback(this).start(this.tweenManager));
            }
        }
        timeline.end();
        timeline.start(this.tweenManager);
    }

    /**
     * Shows all six dice and bounces each back to its slot, using the same row formula as
     * setRealDiceSkinAndPositions.
     */
    private void demergeDices() {
        this.realDiceVisibility = true;
        Timeline timeline = Timeline.createSequence();
        timeline.beginParallel();
        float boardCenter = this.boardBounds.x + this.boardBounds.width * 0.5f;
        float spaceWidthFor6 = (this.boardBounds.width - this.realDices[0].getWidth() * 6.0f) * 0.2f;
        float startX = boardCenter - this.realDices[0].getWidth() * 3.0f - spaceWidthFor6 * 2.5f;
        for (int index = 0; index < this.realDices.length; index++) {
            this.realDices[index].setVisible(true);
            timeline.push(Tween.to(this.realDices[index], 1, 0.25f).target(startX + this.realDices[0].getWidth() * index + spaceWidthFor6 * index).ease(Bounce.OUT).setUserData(this.realDices[index]).setCallback(this).start(this.tweenManager));
        }
        timeline.end();
        timeline.start(this.tweenManager);
    }

    @Override
    public void onEvent(int eventType, BaseTween<?> source) {
        if (eventType == TweenCallback.COMPLETE) {
            Object userData = source.getUserData();
            if (userData instanceof EmojiTweenData)   //User Selected Emoji Animation Completed
            {
                EmojiTweenData emojiTweenData = (EmojiTweenData) userData;
                emojiTweenData.animatedEmoji.prepare(emojiTweenData.emojiIndex, this);
            } else {
                ((RealGameDice) userData).setVisible(this.realDiceVisibility);
            }
        }
    }

    /**
     * Bundles what onEvent needs when a thrown emoji lands: the actor to animate and the emoji
     * index.
     */
    class EmojiTweenData {

        final GameAnimatedEmoji animatedEmoji;
        final GameData.CoinType oppoCoinType;
        final int emojiIndex;

        EmojiTweenData(GameAnimatedEmoji emoji, int _emojiIndex, GameData.CoinType _oppoCoinType) {
            this.animatedEmoji = emoji;
            this.oppoCoinType = _oppoCoinType;
            this.emojiIndex = _emojiIndex;
        }
    }

    /**
     * Starts a virtual roll. Local rolls draw a random face from 1 to 6, while online replays keep
     * the diceResult set by their caller. The roll is broadcast, with the fling points, only when
     * it is the self player's. The dice variant picks the dynamics, and the dice later calls
     * diceIsRolled.
     */
    private void rollVirtualDice(boolean isOnlineEvent) {
        playSoundForDiceTouch();
        this.gameStatus = GameStates.DICE_ROLLING;
        if (!isOnlineEvent) {
            this.diceResult = (short) MathUtils.random(1, 6);
        }
        this._game.gameListener.diceRollStarted(this.diceResult, this.gameBoard.currentPlayer.isPlayerSelf());
        setBoardInstruction((this.gameBoard.isCurrentPlayerOnlineSelf() ? "Your" : this.gameBoard.currentPlayer.getPlayerName() + "'s") +
                " dice is rolling" + (this.isSamePlayerTurnAgain ? " again!.." : "!.."));

        if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
            this._game.gameListener.onlineEventDiceIsThrown(this.diceResult, this.startPoint.x, this.startPoint.y, this.endPoint.x, this.endPoint.y);
        }

        if (!this._game.data.isFasterDice) {
            playDiceRollingDynamicsOld(this.gameBoard.isCurrentPlayerTypePlayer());
        } else {
            playDiceRollingDynamicsNew(this.gameBoard.isCurrentPlayerTypePlayer());
        }
    }

    @Override
    public void diceIsRolled() {
        this._game.gameListener.diceIsThrown(this.diceResult, this.gameBoard.currentPlayer.isPlayerSelf());
        //Coin Selection
        if (this._game.isOnlineMatch || this._game.data.autoCoinSelectionEnabled || !this.gameBoard.isCurrentPlayerTypePlayer()) {
            processAutoCoinSelection();
        } else {
            processManualCoinSelection();
        }
    }

    /**
     * Online, only the self player's taps count. A coin in the home junction triggers the
     * WHICH_COIN popup; otherwise the chosen coin's position is broadcast and the coin moves.
     * Offline, the manual path shows all four coins, so the index is checked against the movable
     * list, and an invalid tap gets CANNOT_MOVE_COIN. With auto selection the offered list already
     * held only movable coins.
     */
    private void coinIsSelected(int selectedCoinPlayerIndex) {
        if (this._game.isOnlineMatch) {
            hideAllCoinIndicators();
            if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                if (this.gameBoard.currentPlayer.areCoinsInHomeJunction(selectedCoinPlayerIndex)) {
                    displayPopup(PopupTypes.WHICH_COIN);
                } else {
                    this._game.gameListener.onlineEventCoinIsChosen(this.gameBoard.currentPlayer.data.positions[selectedCoinPlayerIndex]);
                    moveCoin(selectedCoinPlayerIndex);
                }
            }
        } else {
            if (this._game.data.autoCoinSelectionEnabled || this.gameBoard.getMovableCurrentPlayerCoins(this._game.data.magicDiceNo ==
                    this.diceResult, this.diceResult).contains(selectedCoinPlayerIndex)) {
                hideAllCoinIndicators();
                if (this.gameBoard.currentPlayer.areCoinsInHomeJunction(selectedCoinPlayerIndex)) {
                    displayPopup(PopupTypes.WHICH_COIN);
                } else {
                    moveCoin(selectedCoinPlayerIndex);
                }
            } else {
                displayPopup(PopupTypes.CANNOT_MOVE_COIN);
            }
        }
    }

    @Override
    public boolean canMoveCoinsForDiceResult(int diceResult) {
        // The magic-number flag comes from the argument, not from diceResult, so the question can
        // be asked for any face.
        return this.gameBoard.getMovableCurrentPlayerCoins(this._game.data.magicDiceNo == diceResult, diceResult).size() > 0;
    }

    @Override
    public boolean hasCurrentPlayerCoinsOnBoard() {
        return this.gameBoard.hasCurrentPlayerCoinsOnBoard();
    }

    @Override
    public void coinIsMoved(boolean isWin, List<GameCoin> retiringGameCoins, boolean isThrowAgain) {
        int oldPosition = this.gameBoard.getCurrentPlayerCurrentCoinIndex();
        int newPosition = this.gameBoard.getCurrentPlayerCurrentCoinPosition();
        updatePlayerScore(this.gameBoard.currentPlayer);
        if (isWin) {
            playerHasWon();
            this.gameBoard.currentPlayer.setPlayerWon();
            updatePlayerScore(this.gameBoard.currentPlayer);
        } else {
            this.retiringGameCoins = retiringGameCoins;
            if (this.retiringGameCoins.size() > 0) {
                if (this._game.isOnlineMatch) {
                    if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                        displayPopup(PopupTypes.COIN_CUT);
                        this._game.gameListener.selfPlayerToCutCoin();
                    } else {
                        // While the remote opponent decides on the cut, an opponent-owned popup
                        // state blocks local taps; a decision that already arrived in the queue is
                        // replayed.
                        this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN;
                        this.popupType = PopupTypes.COIN_CUT;
                        this.popupStatus = PopupStates.POPUP_SHOWING_ONLINE_OPPONENT;
                        this._game.gameListener.opponentToRetireCoin(this.gameBoard.currentPlayer.getPlayerCoinType(), this.retiringGameCoins.get(0).getCoinType());
                        executeOnlineCommandQueue();
                    }
                } else {
                    if (this.gameBoard.isCurrentPlayerTypePlayer()) {
                        if (this._game.data.askPlayerForCuttingOpponentsCoin) {
                            displayPopup(PopupTypes.COIN_CUT);
                        } else {
                            handleRetiringCoins(true);
                        }
                    } else {
                        handleRetiringCoins(true);
                    }
                }
            } else {
                handleRetiringCoins(false);
            }
        }
        this._game.gameListener.coinIsMoved(this.gameBoard.currentPlayer.isPlayerSelf(), isThrowAgain, oldPosition, newPosition);
    }

    /**
     * Announces the winner, with a personal line for the online self player, and enters PLAYER_WON
     * so gameLoop passes the turn one second later.
     */
    private void playerHasWon() {
        this._game.gameListener.playerHasWon(this.gameBoard.currentPlayer.getPlayerCoinType(), !this.gameBoard.currentPlayer.isPlayerTypePlayer(), this.gameBoard.isCurrentPlayerOnlineSelf());
        if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
            setBoardInstruction("You have won!..");
            this._game.gameListener.onlinePlayerSelfHasWon(this._game.data.getTotalPlayersPlayingTheMatch());
        } else {
            setBoardInstruction(this.gameBoard.currentPlayer.getPlayerName() + " has won!..");
        }
        this.gameStatus = GameStates.PLAYER_WON;

        // Play Applause if Sound is enabled
        if (this._game.data.isSoundEnabled) {
            this.soundClaps.play(0.5f);
        }
    }

    /**
     * Applies the cut decision. Cutting retires every caught coin, rebuilds each owner's score,
     * marks the cutter as having cut, and grants another turn. Not cutting grants another turn
     * only when the roll equals magicDiceNo. Either way gameStatus becomes WAITING_NEXT_PLAYER, so
     * nextTurn runs 0.5 s later. The listener gets the first caught coin's colour, or null when
     * none was caught.
     */
    private void handleRetiringCoins(boolean hasCutOtherPlayersCoins) {
        GameData.CoinType cutCoinType = this.retiringGameCoins.size() > 0 ? this.retiringGameCoins.get(0).getCoinType() : null;
        if (hasCutOtherPlayersCoins) {
            playSoundForCoinCut();
            for (GameCoin coin : this.retiringGameCoins) {
                this.gameBoard.retireCoin(coin);
                updatePlayerScore(coin.getCoinType());
            }
            this.gameBoard.currentPlayer.opponentCoinsGotCut();
            this.isSamePlayerTurnAgain = true;
        } else {
            this.isSamePlayerTurnAgain = (this._game.data.magicDiceNo == this.diceResult);
        }
        this.gameStatus = GameStates.WAITING_NEXT_PLAYER;
        this._game.gameListener.coinIsRetired(this.gameBoard.currentPlayer.isPlayerSelf(), cutCoinType);
    }

    /**
     * Offline human with auto selection off. With no movable coin the turn ends, repeating only on
     * the magic number when canPlayerThrowAgainAfterMagicNo allows it. Otherwise the list is
     * replaced by all four coin indexes, so every coin gets an indicator and coinIsSelected checks
     * the pick.
     */
    private void processManualCoinSelection() {
        this.isSamePlayerTurnAgain = false;
        this.hasMultipleChoices = false;
        List<Integer> currentPlayerCoinsList = this.gameBoard.getMovableCurrentPlayerCoins(this._game.data.magicDiceNo == this.diceResult, this.diceResult);
        if (currentPlayerCoinsList.size() == 0) {
            setBoardInstruction((this.gameBoard.isCurrentPlayerOnlineSelf() ? "You" : this.gameBoard.currentPlayer.getPlayerName()) + " cannot move coin!..");
            this.isSamePlayerTurnAgain = (this.diceResult == this._game.data.magicDiceNo) && this._game.data.canPlayerThrowAgainAfterMagicNo;
            this.gameStatus = GameStates.WAITING_NEXT_PLAYER;
        } else {
            currentPlayerCoinsList.clear();
            currentPlayerCoinsList.add(0);
            currentPlayerCoinsList.add(1);
            currentPlayerCoinsList.add(2);
            currentPlayerCoinsList.add(3);
            setBoardInstruction(this.gameBoard.currentPlayer.getPlayerName() + " has to choose a coin to move!");
            this.gameStatus = GameStates.WAITING_OFFLINE_PLAYER_CHOOSE_COIN;
            showCoinIndicators(currentPlayerCoinsList);
            this.hasMultipleChoices = true;
        }
    }

    @Override
    public int isThereOpponentCoinsToCut(List<Integer> validCoinsList) {
        //[CUTTING OPPONENT COINS]
        for (int coinIndex : validCoinsList) {
            if (this.gameBoard.isThereOverlappingOpponentCoins(this.gameBoard.currentPlayer.data.positions[coinIndex] + this.diceResult)) {
                return coinIndex;
            }
        }
        return -1;
    }

    @Override
    public int isThereAnyCoinToLaunch(List<Integer> validCoinsList) {
        //[LAUNCHING COIN]
        for (int coinIndex : validCoinsList) {
            if (this.gameBoard.currentPlayer.data.positions[coinIndex] == 0) {
                return coinIndex;
            }
        }
        return -1;
    }

    @Override
    public int isThereAnyCoinsInDanger(List<Integer> validCoinsList) {
        //[SAFETY OF COINS]
        for (int coinIndex : validCoinsList) {
            if (this.gameBoard.isThereDangerOpponentCoins(this.gameBoard.currentPlayer.data.positions[coinIndex], 6)) {
                return coinIndex;
            }
        }
        return -1;
    }

    @Override
    public int getTrailingCoinIndex(List<Integer> validCoinsList) {
        //[TRAILING COIN]
        int trailingCoinIndex = 0;
        for (int coinIndex : validCoinsList) {
            if (this.gameBoard.currentPlayer.data.positions[coinIndex] < 59)
            {
                trailingCoinIndex = coinIndex;
            }
        }
        return trailingCoinIndex;
    }

    @Override
    public boolean canChaseOpponentCoin(int coinIndex) {
        //[LEADING COIN CHASING (CUTTING) THE OPPONENTS COIN]
        int coinPosition = this.gameBoard.currentPlayer.data.positions[coinIndex];
        return this.gameBoard.isThereOpponentCoinsToChase(coinPosition, this.diceResult + 6);
    }

    @Override
    public boolean isCoinSafeToMove(int coinIndex) {
        //[CHECK FOR DANGER]
        int currentPlayerCoinPosition = this.gameBoard.currentPlayer.data.positions[coinIndex];
        int finalPositionAfterRoll = currentPlayerCoinPosition + this.diceResult;
        return finalPositionAfterRoll >= 53 || !this.gameBoard.isThereDangerOpponentCoins(finalPositionAfterRoll, 6);
    }

    @Override
    public int isThereAnyCoinsToMoveToMountains(List<Integer> validCoinsList) {
        //[MOVE TO MOUNTAIN]
        for (int coinIndex : validCoinsList) {
            int currentPlayerCoinPosition = this.gameBoard.currentPlayer.data.positions[coinIndex];
            int finalPositionAfterRoll = currentPlayerCoinPosition + this.diceResult;

            if (finalPositionAfterRoll == 14 || finalPositionAfterRoll == 27 ||
                    finalPositionAfterRoll == 40 || finalPositionAfterRoll >= 53)
            {
                return coinIndex;
            }
        }
        return -1;
    }

    @Override
    public void clockTicked(int remainingTime) {
        this.gameBoard.clockTicked(remainingTime);
    }

    @Override
    public void clockTimedOut() {
        this.gameBoard.clockTimedOut();
    }

    @Override
    public void devicePaused() {
        if (this.gameDice != null) {
            this.gameDice.stopDiceRolling();
        }
        this.gameBoard.stopCoinsMovement();
    }

    @Override
    public void deviceResumed(HashMap lifesLostForPlayers, int startState, short diceResult, GameData.CoinType dropResumedCoinType) {
        hideAllCoinIndicators();

        this.gameBoard.setCurrentPlayer();
        this.gameBoard.setPlayerTurn();
        this.gameBoard.placeCoins();
        this.gameBoard.checkWinningPlayers();

        this.diceResult = diceResult;
        this.gameDice.setDice(this.diceResult);
        this.gameDice.setCurrentDiceSkin(this._game.data.whoIsTurnNow);

        setBoardInstruction((this.gameBoard.isCurrentPlayerOnlineSelf() ? "Your" : this.gameBoard.currentPlayer.getPlayerName()) + " turn now!..");

        // The map is raw, so keys are cast to CoinType and values to Integer.
        Set keyValues = lifesLostForPlayers.keySet();
        for (Object key : keyValues) {
            this.gameBoard.setPlayerLifeLost((GameData.CoinType) key, (Integer) lifesLostForPlayers.get(key));
        }

        switch (startState) {
            case 0:
                this.popupStatus = PopupStates.NONE;
                if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                    this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_SELF_THROW_DICE;
                } else {
                    this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_OPPONENT_THROW_DICE;
                }
                break;
            case 1:
                this.popupStatus = PopupStates.NONE;
                if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                    this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_SELF_CHOOSE_COIN;
                } else {
                    this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN;
                }
                List<Integer> movableCoinIndexList = this.gameBoard.getMovableCurrentPlayerCoins(this._game.data.magicDiceNo == this.diceResult, this.diceResult);
                showCoinIndicators(movableCoinIndexList);
                break;
            case 2:
                if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                    this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_SELF_CHOOSE_COIN;
                    this.popupType = PopupTypes.COIN_CUT;
                    this.popupStatus = PopupStates.POPUP_SHOWING_ONLINE_SELF;
                    showPopupWindow();
                } else {
                    this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN;
                    this.popupType = PopupTypes.COIN_CUT;
                    this.popupStatus = PopupStates.POPUP_SHOWING_ONLINE_OPPONENT;
                }
                break;
            default:
                break;
        }

        if (dropResumedCoinType != null) {
            popupNewMessage(dropResumedCoinType, "");
        }
    }

    @Override
    public void playerLifeLost(GameData.CoinType coinType, int lifesLost) {
        this.gameBoard.playerLifeLost(coinType, lifesLost);
    }

    @Override
    public void setPlayerConnecting(GameData.CoinType coinType) {
        this.gameBoard.setPlayerConnecting(coinType);
    }

    @Override
    public void setPlayerConnected(GameData.CoinType coinType, int coinLifesCount) {
        this.gameBoard.setPlayerConnected(coinType, coinLifesCount);
    }

    /**
     * Automatic coin choice. Zero movable coins ends the turn as in the manual path. One coin, or
     * several coins on the same index, moves the first at once. Otherwise humans choose through
     * indicators, and the computer chooses by strategy level.
     */
    private void processAutoCoinSelection() {
        this.isSamePlayerTurnAgain = false;
        this.hasMultipleChoices = false;

        List<Integer> movableCurrentPlayerCoinList = this.gameBoard.getMovableCurrentPlayerCoins(this._game.data.magicDiceNo == this.diceResult, this.diceResult);
        if (movableCurrentPlayerCoinList.size() == 0) {
            setBoardInstruction((this.gameBoard.isCurrentPlayerOnlineSelf() ? "You" : this.gameBoard.currentPlayer.getPlayerName()) + " cannot move coin!..");
            this.isSamePlayerTurnAgain = (this.diceResult == this._game.data.magicDiceNo) && this._game.data.canPlayerThrowAgainAfterMagicNo;
            this.gameStatus = GameStates.WAITING_NEXT_PLAYER;
        } else if (movableCurrentPlayerCoinList.size() == 1) {
            moveCoin(movableCurrentPlayerCoinList.get(0));
        } else if (this.gameBoard.areAllCoinsInSameIndex(movableCurrentPlayerCoinList)) {
            moveCoin(movableCurrentPlayerCoinList.get(0));
        } else {
            // Humans choose through the indicators. Online, the local player's choice goes out
            // through the listener. For an opponent, any early choice waiting in the queue is
            // replayed after the indicators are shown.
            if (this.gameBoard.isCurrentPlayerTypePlayer()) {
                if (this._game.isOnlineMatch) {
                    if (this.gameBoard.isCurrentPlayerOnlineSelf()) {
                        setBoardInstruction("You need to choose a coin to move!");
                        this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_SELF_CHOOSE_COIN;
                        this._game.gameListener.selfPlayerToChooseCoin(movableCurrentPlayerCoinList, this.gameBoard.currentPlayer.data.positions);
                    } else {
                        setBoardInstruction(this.gameBoard.currentPlayer.getPlayerName() + " has to choose a coin to move!");
                        this.gameStatus = GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN;
                        this._game.gameListener.opponentToChooseCoin(this.gameBoard.currentPlayer.getPlayerCoinType(), movableCurrentPlayerCoinList, this.gameBoard.currentPlayer.data.positions);
                    }
                } else {
                    setBoardInstruction(this.gameBoard.currentPlayer.getPlayerName() + " has to choose a coin to move!");
                    this.gameStatus = GameStates.WAITING_OFFLINE_PLAYER_CHOOSE_COIN;
                }
                showCoinIndicators(movableCurrentPlayerCoinList);
                this.hasMultipleChoices = true;
                if (this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN) {
                    executeOnlineCommandQueue();
                }
            } else {
                // Level 0 picks a random movable coin; MathUtils.random includes both ends, so for
                // 3 coins the index is random(0, 2).
                switch (this._game.data.androidStrageyLevel) {
                    case 0:
                        moveCoin(movableCurrentPlayerCoinList.get(MathUtils.random(0, movableCurrentPlayerCoinList.size() - 1)));
                        break;
                    case 1:
                    case 2:
                        //[STRATEGY1: CUT COINS OF OPPONENTS]
                        for (int coinIndex : movableCurrentPlayerCoinList) {
                            if (this.gameBoard.isThereOverlappingOpponentCoins(this.gameBoard.currentPlayer.data.positions[coinIndex] + this.diceResult)) {
                                moveCoin(coinIndex);
                                return;
                            }
                        }
                        //[STRATEGY2: MOVE A COIN THAT IS IN DANGER FROM OPPONENTS]
                        for (int coinIndex : movableCurrentPlayerCoinList) {
                            if (this.gameBoard.isThereDangerOpponentCoins(this.gameBoard.currentPlayer.data.positions[coinIndex], 6)) {
                                moveCoin(coinIndex);
                                return;
                            }
                        }
                        //[STRATEGY3: CHECK FOR LAUNCHING YOUR COINS]
                        for (int coinIndex : movableCurrentPlayerCoinList) {
                            if (this.gameBoard.currentPlayer.data.positions[coinIndex] == 0) {
                                moveCoin(coinIndex);
                                return;
                            }
                        }
                        //[BARRIER BEING ALLOWED]
                        if (this._game.data.areBarriersBeingAllowed) {
                            //[JOIN ANOTHER OF YOUR COINS]
                            for (int coinIndex : movableCurrentPlayerCoinList) {
                                for (int oVCoinIndex : movableCurrentPlayerCoinList) {
                                    if (oVCoinIndex != coinIndex && this.gameBoard.currentPlayer.data.positions[coinIndex] + this.diceResult == this.gameBoard.currentPlayer.data.positions[oVCoinIndex]) {
                                        moveCoin(coinIndex);
                                        return;
                                    }
                                }
                            }
                        }
                        //[INTELLIGENCE LOGIC]
                        List<Integer> validCoinsList = new ArrayList<Integer>();
                        for (int coinIndex : movableCurrentPlayerCoinList) {
                            if (this.gameBoard.currentPlayer.data.positions[coinIndex] < 53) {
                                validCoinsList.add(coinIndex);
                            }
                        }

                        if (validCoinsList.size() > 0) {
                            moveCoin(findIndexOfACoinWithHigherPosition(validCoinsList));
                        } else {
                            moveCoin(movableCurrentPlayerCoinList.get(MathUtils.random(0, movableCurrentPlayerCoinList.size() - 1)));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Strictly greater positions replace the best, so ties keep the earlier coin; with coins 1 and
     * 3 at positions 12 and 30 the result is 3.
     */
    private int findIndexOfACoinWithHigherPosition(List<Integer> movableCurrentPlayerCoinList) {
        int higherCoinIndex = 0;
        int higherPosition = 0;
        int position;
        for (int coinIndex : movableCurrentPlayerCoinList) {
            position = this.gameBoard.currentPlayer.data.positions[coinIndex];
            if (position > higherPosition) {
                higherPosition = position;
                higherCoinIndex = coinIndex;
            }
        }
        return higherCoinIndex;
    }


    /**
     * Resets the touch mark, then feeds GameDiceNew a force and an x/y velocity for the pre-set
     * diceResult. Without the fling effect the velocities are small random values with opposite
     * signs. For a human fling, power is (|dx| + |dy|) / width, capped at 0.33 and floored at
     * 0.25, and each velocity is twice the drag over the screen size.
     */
    private void playDiceRollingDynamicsNew(boolean isPlayerTypePlayer) {
        this.gameDice.touchStatus = GameDice.DiceTouchStates.DICE_NOT_TOUCHED;
        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();
        if (!isPlayerTypePlayer)    //computer dynamics
        {
            if (this._game.data.isFlingEffectEnabled) {
                this.gameDice.rollDiceNew(MathUtils.random(0.66f, 1.0f),
                        MathUtils.random(-0.66f, 0.66f), MathUtils.random(-0.33f, 0.66f), this.diceResult);
            } else {
                if (MathUtils.randomBoolean()) {
                    this.gameDice.rollDiceNew(MathUtils.random(0.66f, 1.33f),
                            MathUtils.random(0.033f, 0.066f), MathUtils.random(-0.033f, -0.066f), this.diceResult);
                } else {
                    this.gameDice.rollDiceNew(MathUtils.random(0.66f, 1.33f),
                            MathUtils.random(-0.033f, -0.066f), MathUtils.random(0.033f, 0.066f), this.diceResult);
                }
            }
        } else {    //player dynamics
            if (this._game.data.isFlingEffectEnabled) {
                //CALCULATION OF THROWING-FORCE AND NO-OF-TIMES-SPIN
                float power = Math.min(0.33f, (Math.abs(this.endPoint.x - this.startPoint.x) +
                        Math.abs(this.endPoint.y - this.startPoint.y)) / screenWidth);
                power = Math.max(0.25f, power); //minimum throwing
                float vx = ((this.endPoint.x - this.startPoint.x) / screenWidth) * 2;
                float vy = ((this.endPoint.y - this.startPoint.y) / screenHeight) * 2;
                // A pure vertical or horizontal drag would give a zero component, so a small
                // random one of either sign replaces it.
                if (vx == 0) {
                    if (MathUtils.randomBoolean()) {
                        vx = MathUtils.random(-0.01f, -0.02f);
                    } else {
                        vx = MathUtils.random(0.01f, 0.02f);
                    }
                }
                if (vy == 0) {
                    if (MathUtils.randomBoolean()) {
                        vy = MathUtils.random(0.01f, 0.02f);
                    } else {
                        vy = MathUtils.random(-0.01f, -0.02f);
                    }
                }
                this.gameDice.rollDiceNew(power * 2, vx, vy, this.diceResult);
            } else {
                if (MathUtils.randomBoolean()) {
                    this.gameDice.rollDiceNew(MathUtils.random(0.66f, 1.33f),
                            MathUtils.random(0.033f, 0.066f), MathUtils.random(-0.033f, -0.066f), this.diceResult);
                } else {
                    this.gameDice.rollDiceNew(MathUtils.random(0.66f, 1.33f),
                            MathUtils.random(-0.033f, -0.066f), MathUtils.random(0.033f, 0.066f), this.diceResult);
                }
            }
        }
    }

    /**
     * Rolls GameDice with a speed level, a step, x/y spread values and a direction chosen by
     * quadrant of the throw vector. Equal coordinates fall into the earlier branch, so a vertical
     * upward throw counts as "x increase". The computer first makes up start and end points within
     * half a screen of each other so the same quadrant logic applies.
     */
    private void playDiceRollingDynamicsOld(boolean isPlayerTypePlayer) {
        this.gameDice.touchStatus = GameDice.DiceTouchStates.DICE_NOT_TOUCHED;
        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();

        if (!isPlayerTypePlayer)    //computer dynamics
        {
            this.startPoint.x = MathUtils.random(0, screenWidth);
            this.endPoint.x = MathUtils.random(this.startPoint.x - screenWidth * 0.5f, this.startPoint.x + screenWidth * 0.5f);
            this.startPoint.y = MathUtils.random(0, screenHeight);
            this.endPoint.y = MathUtils.random(this.startPoint.y - 0.5f * screenHeight, this.startPoint.y + 0.5f * screenHeight);
            if (this._game.data.isFlingEffectEnabled) {
                //DECIDE ROLL IS SLOW OR FAST
                double throwDistance = Math.sqrt(Math.abs(this.endPoint.x - this.startPoint.x) * Math.abs(this.endPoint.x - this.startPoint.x)
                        + Math.abs(this.endPoint.y - this.startPoint.y) * Math.abs(this.endPoint.y - this.startPoint.y));
                // The computer gets speed 1 for throws up to half the screen height and 2 beyond.
                short speed = throwDistance / screenHeight <= 0.5f ? (short) 1 : (short) 2;  //Fast is level 2

                //CALCULATION OF THROWING-FORCE AND NO-OF-TIMES-SPIN
                float distanceFromPointOfOriginToCurrentY = Math.abs(this.endPoint.y - this.startPoint.y) * 0.1f;
                float distanceFromPointOriginToCurrentX = Math.abs(this.endPoint.x - this.startPoint.x) * 0.1f;

                if (this.endPoint.x >= this.startPoint.x && this.endPoint.y >= this.startPoint.y)   //right top (0 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_INCREASE);
                } else if (this.endPoint.x >= this.startPoint.x && this.endPoint.y <= this.startPoint.y)  //right bottom (90 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_DECREASE);
                } else if (this.endPoint.x <= this.startPoint.x && this.endPoint.y <= this.startPoint.y) {   //left bottom (270 degree angle)
                    this.gameDice.rollDice(this.diceResult, speed, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_DECREASE);
                } else   //left top (180 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_INCREASE);
                }
            } else {
                //Select speed constant --UN-FAST or FAST ROLL
                short speed = (short) MathUtils.random(0, 1);

                //CALCULATION OF THROWING-FORCE AND NO-OF-TIMES-SPIN
                float distanceFromPointOfOriginToCurrentY = MathUtils.random(0.1f, 1.0f);
                float distanceFromPointOriginToCurrentX = MathUtils.random(0.1f, 1.0f);
                if (this.endPoint.x >= this.startPoint.x && this.endPoint.y >= this.startPoint.y)   //right top (0 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_INCREASE);
                } else if (this.endPoint.x >= this.startPoint.x && this.endPoint.y <= this.startPoint.y)  //right bottom (90 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_DECREASE);
                } else if (this.endPoint.x <= this.startPoint.x && this.endPoint.y <= this.startPoint.y) {   //left bottom (270 degree angle)
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_DECREASE);
                } else   //left top (180 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_INCREASE);
                }
            }
        } else  //player dynamics
        {
            if (this._game.data.isFlingEffectEnabled) {
                double throwDistance = Math.sqrt(Math.abs(this.endPoint.x - this.startPoint.x) * Math.abs(this.endPoint.x - this.startPoint.x)
                        + Math.abs(this.endPoint.y - this.startPoint.y) * Math.abs(this.endPoint.y - this.startPoint.y));

                //CALCULATION OF THROWING-FORCE AND NO-OF-TIMES-SPIN
                short speedLevel = (short) 0;    //slow is level 0
                // A human fling sets the level by quarter of the screen height: a 600 px throw on
                // a 1920 screen gives 0.3125, which is level 1.
                double ratio = throwDistance / screenHeight;
                if (ratio <= 0.25) {
                    speedLevel = 0;
                } else if (ratio <= 0.5) {
                    speedLevel = 1;
                } else if (ratio <= 0.75) {
                    speedLevel = 2;
                } else {
                    speedLevel = 3;
                }

                float distanceFromPointOfOriginToCurrentY = Math.abs(this.endPoint.y - this.startPoint.y) * 0.1f;
                float distanceFromPointOriginToCurrentX = Math.abs(this.endPoint.x - this.startPoint.x) * 0.1f;

                if (this.endPoint.x >= this.startPoint.x && this.endPoint.y >= this.startPoint.y)   //right top (0 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speedLevel, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_INCREASE);
                } else if (this.endPoint.x >= this.startPoint.x && this.endPoint.y <= this.startPoint.y)  //right bottom (90 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speedLevel, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_DECREASE);
                } else if (this.endPoint.x <= this.startPoint.x && this.endPoint.y <= this.startPoint.y) {   //left bottom (270 degree angle)
                    this.gameDice.rollDice(this.diceResult, speedLevel, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_DECREASE);
                } else   //left top (180 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speedLevel, 0.05f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_INCREASE);
                }
            } else {
                //TAP EFFECT (UNFAST-FAST ROLL)
                short speed = (short) MathUtils.random(0, 1);
                float distanceFromPointOfOriginToCurrentY = MathUtils.random(0.1f, 1.0f);
                float distanceFromPointOriginToCurrentX = MathUtils.random(0.1f, 1.0f);

                if (this.endPoint.x >= this.startPoint.x && this.endPoint.y >= this.startPoint.y)   //right top (0 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_INCREASE);
                } else if (this.endPoint.x >= this.startPoint.x && this.endPoint.y <= this.startPoint.y)  //right bottom (90 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_INCREASE_Y_DECREASE);
                } else if (this.endPoint.x <= this.startPoint.x && this.endPoint.y <= this.startPoint.y) {   //left bottom (270 degree angle)
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_DECREASE);
                } else   //left top (180 degree angle)
                {
                    this.gameDice.rollDice(this.diceResult, speed, 0.1f, distanceFromPointOriginToCurrentX, distanceFromPointOfOriginToCurrentY, GameDice.DiceMoveStates.X_DECREASE_Y_INCREASE);
                }
            }
        }
    }

    @Override
    public void onlineEventEmoticonsChoosen(int coinTypeIndex, int emoticonIndex) {
        if (emoticonIndex < 0 || emoticonIndex >= GameEmoticon.Emotion.values().length ||
                coinTypeIndex < 0 || coinTypeIndex >= GameData.CoinType.values().length) {
            return;
        }
        GameEmoticon.Emotion emotion = GameEmoticon.Emotion.values()[emoticonIndex];

        GameData.CoinType opponentColor = GameData.CoinType.values()[coinTypeIndex];
        GamePlayer opponetPlayer;
        switch (opponentColor) {
            case BLUE:
                opponetPlayer = this.gameBoard.bluePlayer;
                break;
            case GREEN:
                opponetPlayer = this.gameBoard.greenPlayer;
                break;
            case RED:
                opponetPlayer = this.gameBoard.redPlayer;
                break;
            case YELLOW:
                opponetPlayer = this.gameBoard.yellowPlayer;
                break;
            default:
                opponetPlayer = null;
        }
        setEmotion(opponetPlayer, emotion);
    }

    @Override
    public void updateChatStatus(GameData.CoinType coinType, boolean chatReceived) {
        this.gameBoard.updateChatStatus(coinType, chatReceived);
    }

    @Override
    public void emojiReceived(GameData.CoinType coinType, int emojiIndex) {
        if (ImageLoader.hasEmojiAtlas()) {
            if (coinType != null) {
                setAnimojisPosition(coinType);
                if (emojiIndex < 9) {
                    this.animatedEmoji1.prepare(emojiIndex, this);
                    this.stage.addActor(this.animatedEmoji1);
                } else {
                    GameData.CoinType selfPlayerCoinType = this.gameBoard.getOnlinePlayerSelfCoinType();
                    if (selfPlayerCoinType != null)
                        launchEmoji(this.animatedEmoji1, emojiIndex, selfPlayerCoinType);
                }
            }
        }
    }

    @Override
    public void popupNewMessage(GameData.CoinType coinType, String message) {
        this.chatButton.chatArrived();
        switch (coinType) {
            case BLUE:
                this.messageButton.setTextureRegion(ImageLoader.getTexture("chat_blue"));
                break;
            case GREEN:
                this.messageButton.setTextureRegion(ImageLoader.getTexture("chat_green"));
                break;
            case RED:
                this.messageButton.setTextureRegion(ImageLoader.getTexture("chat_red"));
                break;
            case YELLOW:
                this.messageButton.setTextureRegion(ImageLoader.getTexture("chat_yellow"));
                break;
        }
        Tween.to(this.messageButton, 0, 0.25f).target(0.9375f * Gdx.graphics.getHeight()).ease(Quad.OUT).start(this.tweenManager);
    }

    @Override
    public void onlineEventRetireCoin(boolean hasCut) {
        if (this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN) {
            retireCoinForOnlineEvent(hasCut);
        } else {
            OnlineCommand onlineCommand = new OnlineCommand(OnlineCommand.OnlineCommandTypes.RETIRE_COIN);
            onlineCommand.hasCut = hasCut;
            this.onlineCommands.add(onlineCommand);
        }
    }

    @Override
    public void autoCoinRetired(boolean hasCut) {
        this._game.gameListener.onlineEventRetireCoin(hasCut, null);
        retireCoinForOnlineEvent(hasCut);
    }

    /**
     * Clears the opponent-owned COIN_CUT popup state before applying the decision, so local input
     * resumes.
     */
    private void retireCoinForOnlineEvent(boolean hasCut) {
        this.popupStatus = PopupStates.NONE;
        handleRetiringCoins(hasCut);
    }

    @Override
    public void onlineEventCoinIsChoosen(int _coinPosition) {
        if (this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN) {
            chooseCoinForOnlineEvent(_coinPosition);
        } else {
            OnlineCommand onlineCommand = new OnlineCommand(OnlineCommand.OnlineCommandTypes.COIN_CHOSEN);
            onlineCommand.coinPosition = _coinPosition;
            this.onlineCommands.add(onlineCommand);
        }
    }

    @Override
    public void autoCoinIsChoosen(int _coinPosition) {
        chooseCoinForOnlineEvent(_coinPosition);
        this._game.gameListener.onlineEventCoinIsChosen(_coinPosition);
    }

    /**
     * Online events name a coin by board position; the board converts it back to the current
     * player's coin index.
     */
    private void chooseCoinForOnlineEvent(int _coinPosition) {
        hideAllCoinIndicators();
        moveCoin(this.gameBoard.getCurrentPlayerCoinIndexByPosition(_coinPosition));
    }

    @Override
    public void onlineEventDiceIsThrown(int value, float startX, float startY, float endX, float endY) {
        if (value < 1 || value > 6) {
            return;
        }
        if (this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_OPPONENT_THROW_DICE) {
            throwDiceForOnlineEvent(value, startX, startY, endX, endY);
        } else {
            OnlineCommand onlineCommand = new OnlineCommand(OnlineCommand.OnlineCommandTypes.DICE_THROWN);
            onlineCommand.diceResult = value;
            onlineCommand.startPointX = startX;
            onlineCommand.startPointY = startY;
            onlineCommand.endPointX = endX;
            onlineCommand.endPointY = endY;
            this.onlineCommands.add(onlineCommand);
        }
    }

    @Override
    public void autoDiceIsThrown(int value, float startX, float startY, float endX, float endY) {
        this.startPoint = new Vector2(startX, startY);
        this.endPoint = new Vector2(endX, endY);
        this.diceResult = (short) value;
        rollVirtualDice(true);
    }

    /**
     * Rechecks the state because queued replays reach here too; a queued throw run in another
     * state is discarded by executeOnlineCommandQueue without effect.
     */
    private void throwDiceForOnlineEvent(int value, float startX, float startY, float endX, float endY) {
        if (this.gameStatus == GameStates.WAITING_ONLINE_PLAYER_OPPONENT_THROW_DICE) {
            this.startPoint = new Vector2(startX, startY);
            this.endPoint = new Vector2(endX, endY);
            this.diceResult = (short) value;
            rollVirtualDice(true);
        }
    }

    /**
     * Runs only the head command per call and always removes it, whether or not its handler acted.
     * It is called each time an opponent waiting state begins, so one early event is consumed per
     * wait.
     */
    private void executeOnlineCommandQueue() {
        if (this.onlineCommands.size() > 0) {
            OnlineCommand onlineCommand = this.onlineCommands.get(0);
            switch (onlineCommand.commandType) {
                case DICE_THROWN:
                    throwDiceForOnlineEvent(onlineCommand.diceResult, onlineCommand.startPointX,
                            onlineCommand.startPointY, onlineCommand.endPointX, onlineCommand.endPointY);
                    break;
                case COIN_CHOSEN:
                    chooseCoinForOnlineEvent(onlineCommand.coinPosition);
                    break;
                case RETIRE_COIN:
                    retireCoinForOnlineEvent(onlineCommand.hasCut);
                    break;
            }
            this.onlineCommands.remove(0);
        }
    }

    @Override
    public void onlineEventOpponentGotDisconnected(int playerIndex) {
        if (playerIndex < 0 || playerIndex >= GameData.CoinType.values().length) {
            return;
        }
        GameData.CoinType coinType = GameData.CoinType.values()[playerIndex];
        if (this.gameBoard.isPlayerStillPlaying(coinType)) {
            this.totalOpponentsDropped += 1;
            this.droppedPlayerIndex = playerIndex;
            setDroppedPlayerLifesLost();
            int totalPlayers = this.gameBoard.getTotalPlayersPlaying();
            if (totalPlayers > 2) {
                dropThePlayerFromOnlineMatch();
            } else {
                displayPopupOnlineSelf(PopupTypes.ONLINE_OPPONENT_DROP_WITH_NO_PLAYERS);
            }
        }
    }

    @Override
    public void onlineEventSelfGotDisconnected() {
        displayPopupOnlineSelf(PopupTypes.ONLINE_SELF_DROP);
    }

    @Override
    public void onlineEventAllPlayersJoined() {
        updateOnlinePlayerDetail(this.gameBoard.yellowPlayer);
        updateOnlinePlayerDetail(this.gameBoard.greenPlayer);
        updateOnlinePlayerDetail(this.gameBoard.redPlayer);
        updateOnlinePlayerDetail(this.gameBoard.bluePlayer);
        startGame();
    }

    /**
     * For the self player it also prepares the board and creates the three animated emojis, sized
     * from the screen width and placed at the self launch origin.
     */
    private void updateOnlinePlayerDetail(GamePlayer player) {
        updatePlayerScore(player);
        this.gameBoard.addLifesToPlayers();
        if (player.data.status == GameData.PlayerStatus.SELF) {
            this.gameBoard.prepareOnlineSelfPlayer(player.data.coinType);
            this.animatedEmoji1 = new GameAnimatedEmoji();
            this.animatedEmoji2 = new GameAnimatedEmoji();
            this.animatedEmoji3 = new GameAnimatedEmoji();
            float emojiSize = getWidth() * 0.09765625f;
            this.animatedEmoji1.setSize(emojiSize);
            this.animatedEmoji2.setSize(emojiSize);
            this.animatedEmoji3.setSize(emojiSize);
            setAnimojisPosition(this.gameBoard.getOnlinePlayerSelfCoinType());
        }
    }

    /**
     * All three animated emojis start at the given colour's launch origin, offset by the board
     * position.
     */
    private void setAnimojisPosition(GameData.CoinType playerCoinType) {
        Vector2 position = CoinFactory.getPlayerLaunchOrigin(playerCoinType);
        this.animatedEmoji1.setPosition(this.gameBoard.getX() + position.x, this.gameBoard.getY() + position.y);
        this.animatedEmoji2.setPosition(this.gameBoard.getX() + position.x, this.gameBoard.getY() + position.y);
        this.animatedEmoji3.setPosition(this.gameBoard.getX() + position.x, this.gameBoard.getY() + position.y);
    }

    /**
     * Loads one colour's dice regions in face order one to six: five per face for faster dice (30
     * in all) or three per face (18). The first region of each group is the plain face that
     * initGameDice picks for real dice.
     */
    private TextureRegion[] getDiceTextures(GameData.CoinType coinType) {
        String color = "";
        switch (coinType) {
            case BLUE:
                color = "blue";
                break;
            case GREEN:
                color = "green";
                break;
            case RED:
                color = "red";
                break;
            case YELLOW:
                color = "yellow";
                break;
        }

        TextureRegion[] diceRegions;
        if (this._game.data.isFasterDice) {
            diceRegions = new TextureRegion[]{
                    ImageLoader.getTexture("dice_" + color + "_one"),
                    ImageLoader.getTexture("dice_" + color + "_one_ra"),
                    ImageLoader.getTexture("dice_" + color + "_one_rb"),
                    ImageLoader.getTexture("dice_" + color + "_one_rc"),
                    ImageLoader.getTexture("dice_" + color + "_one_c"),
                    ImageLoader.getTexture("dice_" + color + "_two"),
                    ImageLoader.getTexture("dice_" + color + "_two_ra"),
                    ImageLoader.getTexture("dice_" + color + "_two_rb"),
                    ImageLoader.getTexture("dice_" + color + "_two_rc"),
                    ImageLoader.getTexture("dice_" + color + "_two_c"),
                    ImageLoader.getTexture("dice_" + color + "_three"),
                    ImageLoader.getTexture("dice_" + color + "_three_ra"),
                    ImageLoader.getTexture("dice_" + color + "_three_rb"),
                    ImageLoader.getTexture("dice_" + color + "_three_rc"),
                    ImageLoader.getTexture("dice_" + color + "_three_c"),
                    ImageLoader.getTexture("dice_" + color + "_four"),
                    ImageLoader.getTexture("dice_" + color + "_four_ra"),
                    ImageLoader.getTexture("dice_" + color + "_four_rb"),
                    ImageLoader.getTexture("dice_" + color + "_four_rc"),
                    ImageLoader.getTexture("dice_" + color + "_four_c"),
                    ImageLoader.getTexture("dice_" + color + "_five"),
                    ImageLoader.getTexture("dice_" + color + "_five_ra"),
                    ImageLoader.getTexture("dice_" + color + "_five_rb"),
                    ImageLoader.getTexture("dice_" + color + "_five_rc"),
                    ImageLoader.getTexture("dice_" + color + "_five_c"),
                    ImageLoader.getTexture("dice_" + color + "_six"),
                    ImageLoader.getTexture("dice_" + color + "_six_ra"),
                    ImageLoader.getTexture("dice_" + color + "_six_rb"),
                    ImageLoader.getTexture("dice_" + color + "_six_rc"),
                    ImageLoader.getTexture("dice_" + color + "_six_c")
            };
        } else {
            diceRegions = new TextureRegion[]{
                    ImageLoader.getTexture("dice_" + color + "_one"),
                    ImageLoader.getTexture("dice_" + color + "_one_ra"),
                    ImageLoader.getTexture("dice_" + color + "_one_c"),
                    ImageLoader.getTexture("dice_" + color + "_two"),
                    ImageLoader.getTexture("dice_" + color + "_two_ra"),
                    ImageLoader.getTexture("dice_" + color + "_two_c"),
                    ImageLoader.getTexture("dice_" + color + "_three"),
                    ImageLoader.getTexture("dice_" + color + "_three_ra"),
                    ImageLoader.getTexture("dice_" + color + "_three_c"),
                    ImageLoader.getTexture("dice_" + color + "_four"),
                    ImageLoader.getTexture("dice_" + color + "_four_ra"),
                    ImageLoader.getTexture("dice_" + color + "_four_c"),
                    ImageLoader.getTexture("dice_" + color + "_five"),
                    ImageLoader.getTexture("dice_" + color + "_five_ra"),
                    ImageLoader.getTexture("dice_" + color + "_five_c"),
                    ImageLoader.getTexture("dice_" + color + "_six"),
                    ImageLoader.getTexture("dice_" + color + "_six_ra"),
                    ImageLoader.getTexture("dice_" + color + "_six_c")
            };
        }
        return diceRegions;
    }

    /**
     * Picks a font size bucket by screen width and scales it to the exact width: 600 px uses "m"
     * at 600 / 720 ≈ 0.83, and widths above 1080 use "vl" scaled against 1440, so 1600 gives about
     * 1.11.
     */
    private void initBitmapFonts() {
        float screenWidth = Gdx.graphics.getWidth();
        if (screenWidth <= 480.0f) {
            loadFonts("vs", screenWidth / 480.0f);
        } else if (screenWidth <= 540.0f) {
            loadFonts("s", screenWidth / 540.0f);
        } else if (screenWidth <= 720.0f) {
            loadFonts("m", screenWidth / 720.0f);
        } else if (screenWidth <= 1080.0f) {
            loadFonts("l", screenWidth / 1080.0f);
        } else {
            loadFonts("vl", screenWidth / 1440.0f);
        }
    }

    /**
     * Loads one font per colour from fonts/ludo plus a colour letter and the bucket name. logFont
     * shares the red font, so dispose releases it through messageRedFont.
     */
    private void loadFonts(String fontName, float dimension) {
        this.messageRedFont = new BitmapFont(Gdx.files.getFileHandle("fonts/ludor" + fontName + ".fnt", Files.FileType.Internal), Gdx.files.getFileHandle("fonts/ludor" + fontName + ".png", Files.FileType.Internal), false);
        this.messageRedFont.getData().setScale(dimension);

        this.messageBlueFont = new BitmapFont(Gdx.files.getFileHandle("fonts/ludob" + fontName + ".fnt", Files.FileType.Internal), Gdx.files.getFileHandle("fonts/ludob" + fontName + ".png", Files.FileType.Internal), false);
        this.messageBlueFont.getData().setScale(dimension);

        this.messageGreenFont = new BitmapFont(Gdx.files.getFileHandle("fonts/ludog" + fontName + ".fnt", Files.FileType.Internal), Gdx.files.getFileHandle("fonts/ludog" + fontName + ".png", Files.FileType.Internal), false);
        this.messageGreenFont.getData().setScale(dimension);

        this.messageYellowFont = new BitmapFont(Gdx.files.getFileHandle("fonts/ludoy" + fontName + ".fnt", Files.FileType.Internal), Gdx.files.getFileHandle("fonts/ludoy" + fontName + ".png", Files.FileType.Internal), false);
        this.messageYellowFont.getData().setScale(dimension);

        this.logFont = this.messageRedFont;
    }

    /**
     * Picks the font renderView uses for the instruction line from whoIsTurnNow; it must run again
     * whenever the turn changes.
     */
    private void setMessageFont() {
        switch (this._game.data.whoIsTurnNow) {
            case BLUE:
                this.messageFont = messageBlueFont;
                break;
            case GREEN:
                this.messageFont = messageGreenFont;
                break;
            case RED:
                this.messageFont = messageRedFont;
                break;
            case YELLOW:
                this.messageFont = messageYellowFont;
                break;
        }
    }

    /**
     * Lays out the instruction with the red font, tinted for the player to move and centred across
     * the screen. messageY puts it two text heights above the board top and logY two below the
     * board bottom: with the board at y 420 and height 1080 and 40 px text, that is 1580 and 340.
     */
    private void setBoardInstruction(String message) {
        try {
            Color textColor = null;
            switch (this._game.data.whoIsTurnNow) {
                case BLUE:
                    textColor = Color.BLUE;
                    break;
                case GREEN:
                    textColor = Color.GREEN;
                    break;
                case YELLOW:
                    textColor = Color.YELLOW;
                    break;
                default:
                    textColor = Color.RED;
            }
            this.glyphLayoutInstruction.setText(this.messageRedFont, message, textColor, this.screenWidth, Align.center, false);
            this.messageY = boardBounds.y + boardBounds.height + (this.glyphLayoutInstruction.height * 2.0f);
            this.logY = boardBounds.y - (this.glyphLayoutInstruction.height * 2.0f);
        } catch (Exception ex) {
            //
        }
    }

    @Override
    public void backPressedByUser() {
        this.userPressedExit();
    }

    /**
     * Routes a coin colour to that player's label; the handleRetiringCoins path uses it for the
     * owners of caught coins.
     */
    private void updatePlayerScore(GameData.CoinType coinType) {
        switch (coinType) {
            case BLUE:
                updatePlayerScore(this.gameBoard.bluePlayer);
                break;
            case GREEN:
                updatePlayerScore(this.gameBoard.greenPlayer);
                break;
            case RED:
                updatePlayerScore(this.gameBoard.redPlayer);
                break;
            case YELLOW:
                updatePlayerScore(this.gameBoard.yellowPlayer);
                break;
        }
    }

    /**
     * Offline, every score change also sends the whole game data to the listener. Each label is
     * centred in its 40%-wide box and drawn by renderView at the positions set in init: green
     * top-left, red top-right, blue bottom-right, yellow bottom-left.
     */
    private void updatePlayerScore(GamePlayer player) {
        if (!this._game.isOnlineMatch)
        {
            this._game.gameListener.scoreUpdated(this._game.data);
        }

        try {
            switch (player.getPlayerCoinType()) {
                case BLUE:
                    this.glyphLayoutBlueScore.setText(messageBlueFont, getPlayerScore(player), Color.BLUE,
                            this.playerScoreWidth, Align.center, false);
                    break;
                case GREEN:
                    this.glyphLayoutGreenScore.setText(messageGreenFont, getPlayerScore(player), Color.GREEN,
                            this.playerScoreWidth, Align.center, false);
                    break;
                case RED:
                    this.glyphLayoutRedScore.setText(messageRedFont, getPlayerScore(player), Color.RED,
                            this.playerScoreWidth, Align.center, false);
                    break;
                case YELLOW:
                    this.glyphLayoutYellowScore.setText(messageYellowFont, getPlayerScore(player), Color.YELLOW,
                            this.playerScoreWidth, Align.center, false);
                    break;
            }
        } catch (Exception ex) {
            //Ignore
        }
    }

    @Override
    public float getPlayerScore(GameData.CoinType coinType) {
        switch (coinType) {
            case BLUE:
                return this.gameBoard.bluePlayer.getScore();
            case GREEN:
                return this.gameBoard.greenPlayer.getScore();
            case RED:
                return this.gameBoard.redPlayer.getScore();
            case YELLOW:
                return this.gameBoard.yellowPlayer.getScore();
        }
        return 0;
    }

    /**
     * Online labels show "name (score%)" while playing, "name (WON)" after a win and the bare name
     * after a drop. Offline, a player who is not playing and has no score gets an empty label.
     */
    private String getPlayerScore(GamePlayer player) {
        if (this._game.isOnlineMatch) {
            if (player.isPlaying()) {
                return player.getPlayerName() + " (" + player.getScore() + "%)";
            } else {
                if (player.hasWon()) {
                    return player.getPlayerName() + " (WON)";
                } else {
                    return player.getPlayerName();
                }
            }
        } else {
            if (!player.isPlaying() && player.getScore() <= 0) {
                return "";
            } else {
                return player.getPlayerName() + " (" + player.getScore() + "%)";
            }
        }
    }

    private void setSoundButtonTexture() {
        // Uses the "btn_sound" region when sound is on and "btn_sound_mute" when it is off.
        this.soundButton.setTextureRegion(ImageLoader.getTexture("btn_sound" + (this._game.data.isSoundEnabled ? "" : "_mute")));
    }

    @Override
    public boolean isGameOver() {
        return this.gameStatus == GameStates.GAME_OVER;
    }

    @Override
    public void loadAvatars() {
        this.currentAvatarImageLoadingIndex = 0;
        this.currentFlagImageLoadingIndex = 0;
        startLoadingNextImage();
    }

    /**
     * Walks avatars 0 to 3, then flags 0 to 3; each counter is incremented before use, so the URL
     * index is counter - 1. A null URL is skipped by recursing at once. Once both counters reach 4
     * the chain stops.
     */
    private void startLoadingNextImage() {
        String imageURL;
        if (this.currentAvatarImageLoadingIndex <= 3) {
            this.currentAvatarImageLoadingIndex += 1;

            //Online Avatar is to be downloaded, parsed and set as shadow
            imageURL = this._game.avatarImageURLs.get(this.currentAvatarImageLoadingIndex - 1);
            if (imageURL != null) {
                loadImagesFromURL(imageURL, this.currentAvatarImageLoadingIndex - 1, true, this._game.data.getCoinTypeForIndex(this.currentAvatarImageLoadingIndex - 1));
            } else {
                startLoadingNextImage();
            }
        } else if (this.currentFlagImageLoadingIndex <= 3) {
            this.currentFlagImageLoadingIndex += 1;

            //Flag Is to be downloaded normally no parsing required
            imageURL = this._game.flagImageURLs.get(this.currentFlagImageLoadingIndex - 1);
            if (imageURL != null) {
                loadImagesFromURL(imageURL, this.currentFlagImageLoadingIndex - 1, false, this._game.data.getCoinTypeForIndex(this.currentFlagImageLoadingIndex - 1));
            } else {
                startLoadingNextImage();
            }
        }
    }

    /**
     * Downloads one image into local storage as a0.png to a3.png or f0.png to f3.png. The file is
     * streamed in 16 KB chunks, and avatars then get the rounded white frame on the callback
     * thread. The texture is built in a posted runnable, because textures need the render thread.
     * Responses outside 2xx skip straight to the next image.
     */
    private void loadImagesFromURL(final String url, int index, final boolean isAvatar, final GameData.CoinType coinType) {
        String imageFileName = (isAvatar ? "a" : "f") + index + ".png";
        final String FILE_PATH = imageFileName;
        Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
        httpGet.setUrl(url);
        Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        if (httpResponse.getStatus().getStatusCode() >= 200 && httpResponse.getStatus().getStatusCode() < 300) {
                            InputStream resultAsStream = httpResponse.getResultAsStream();
                            BufferedOutputStream bos = null;
                            try {
                                final FileHandle file = Gdx.files.local(FILE_PATH);
                                bos = new BufferedOutputStream(file.write(false));
                                BufferedInputStream bis = new BufferedInputStream(resultAsStream);
                                int read;
                                byte[] buff = new byte[16 * 1024];
                                while ((read = bis.read(buff)) > 0) {
                                    bos.write(buff, 0, read);
                                }
                                bos.flush();
                                bos.close();
                                bos = null;
                                bis.close();

                                // The Android Bitmap API needs an absolute path, so the game's
                                // local root is prefixed to the libGDX local path.
                                final String imagePath = GameScreen.this._game.rootLocalPath + "/" + file.path();
                                if (isAvatar) {
                                    setProfileImageShadow(imagePath);
                                }

                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        //now texture has been downloaded we can draw texture from file here
                                        if (file.exists()) {
                                            try {
                                                Texture texture = new Texture(file);
                                                GameScreen.this.downloadedTextures.add(texture);
                                                TextureRegion textureRegion = new TextureRegion(texture);
                                                if (isAvatar) {
                                                    avatarImageLoaded(textureRegion, coinType);
                                                } else {
                                                    flagImageLoaded(textureRegion, coinType);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                if (bos != null) {
                                    try {
                                        bos.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                                if (resultAsStream != null) {
                                    try {
                                        resultAsStream.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                        }
                        GameScreen.this.startLoadingNextImage();
                    }

                    public void failed(Throwable t) {
                        t.printStackTrace();
                        GameScreen.this.startLoadingNextImage();
                    }

                    public void cancelled() {
                        GameScreen.this.startLoadingNextImage();
                    }
                }
        );
    }

    /**
     * Places the avatar at its colour's origin relative to the board, at 0.09765625 of the board
     * width. Re-adding the dice moves it to the end of the stage's actor list, so it draws above
     * the new avatar.
     */
    private void avatarImageLoaded(TextureRegion textureRegion, GameData.CoinType coinType) {
        TextureRegion disconnectedImage = ImageLoader.getTexture("disconnected");
        PlayerAvatar playerAvatar = new PlayerAvatar(textureRegion, disconnectedImage, coinType);

        float size = boardBounds.width * 0.09765625f;
        Vector2 position = CoinFactory.getAvatarOrigin(coinType);
        playerAvatar.setBounds(boardBounds.x + position.x, boardBounds.y + position.y, size, size);
        this.playerAvatars.add(playerAvatar);
        this.stage.addActor(playerAvatar);
        this.stage.addActor(this.gameDice);
    }

    @Override
    public void enablePlatformIcon(GameData.CoinType coinType, boolean isDisconnected) {
        for (PlayerAvatar playerAvatar : this.playerAvatars) {
            playerAvatar.setPlatformHidden(coinType, isDisconnected);
        }
    }

    @Override
    public void displayMessage(String newLogMessage) {
        try {
            this.glyphLayoutLog.setText(this.logFont, newLogMessage, Color.RED, this.screenWidth, Align.center, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places the flag at fixed fractions of the board for each colour's corner, then re-adds the
     * dice so it stays drawn on top.
     */
    private void flagImageLoaded(TextureRegion textureRegion, GameData.CoinType coinType) {
        PlayerFlag playerFlag = new PlayerFlag(textureRegion);

        float size = boardBounds.width * 0.09765625f;
        float x = 0;
        float y = 0;
        switch (coinType) {
            case GREEN:
                x = boardBounds.x + 0.16113281f * boardBounds.width;
                y = boardBounds.y + 0.7470703f * boardBounds.height;
                break;
            case RED:
                x = boardBounds.x + 0.7519531f * boardBounds.width;
                y = boardBounds.y + 0.7470703f * boardBounds.height;
                break;
            case BLUE:
                x = boardBounds.x + 0.7519531f * boardBounds.width;
                y = boardBounds.y + 0.15136719f * boardBounds.height;
                break;
            case YELLOW:
                x = boardBounds.x + 0.16113281f * boardBounds.width;
                y = boardBounds.y + 0.15136719f * boardBounds.height;
                break;
        }
        playerFlag.setBounds(x, y, size, size);
        this.stage.addActor(playerFlag);
        this.stage.addActor(this.gameDice);
    }

    /**
     * Rewrites the downloaded avatar file in place with the rounded, framed version before any
     * texture is made from it.
     */
    private void setProfileImageShadow(String imagePath) {
        Bitmap bitmapShadow = getRoundedShadowBitmap(getImageFromInternalStorage(imagePath));
        saveImageToInternalStorage(bitmapShadow, imagePath);
    }

    /**
     * Draws a white filled rounded rectangle as a mask, and SRC_IN then keeps the photo only where
     * the mask was drawn. A 4 dp white stroke is added on top. The corner radius is the bitmap
     * width converted from dp, so a 200 px image at density 2 gets radius 400.
     */
    private Bitmap getRoundedShadowBitmap(Bitmap bitmap) {
        //create a bitmap for the roundedRect image
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        //create canvas having bitmap same size of orginal bitmap to draw upon
        Canvas canvas = new Canvas(outputBitmap);

        //Decide Roundness and Stroke Width
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this._game.displayMetrics);
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bitmap.getWidth(), this._game.displayMetrics);

        final int strokeColor = 0xFFFFFFFF;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        //make paint for storcke
        paint.setAntiAlias(true);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.FILL);

        //drRoundedRect Mask
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        //draw orgonial bitmap over roundrect bitmap with paint upon it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        //drope stroke over round rectangle
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        return outputBitmap;
    }

    /**
     * Any old file is deleted, then the bitmap is written as PNG; PNG is lossless, so the quality
     * value of 100 has no effect.
     */
    private void saveImageToInternalStorage(Bitmap image, String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    private Bitmap getImageFromInternalStorage(String fileName) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            File f = new File(fileName);
            fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    public void popupExitPressed(boolean isExitPressed) {
        if (isExitPressed) {
            this._game.gameListener.exitPressed();
        } else {
            this.popupStatus = PopupStates.NONE;
        }
    }

    @Override
    public void popupCoinCutPressed(boolean isCut) {
        cancelPopup();
        if (this._game.isOnlineMatch) {
            GameData.CoinType coinType = GameData.CoinType.BLUE;
            if(this.retiringGameCoins.size()>0)
            {
                coinType = this.retiringGameCoins.get(0).getCoinType();
            }
            this._game.gameListener.onlineEventRetireCoin(isCut,coinType);
        }
        handleRetiringCoins(isCut);
        this._game.gameListener.playerDecidesOnCoinCut(isCut);
    }

    @Override
    public void popupLastOpponentDropPressed(boolean isGoOffline) {
        cancelPopup();
        if (isGoOffline) {
            changeMatchToOffline();
        } else {
            gameOver();
        }
    }

    @Override
    public void popupSelfPlayerDropPressed(boolean isGoOffline) {
        cancelPopup();
        if (isGoOffline) {
            changeMatchToOffline();
        } else {
            gameOver();
        }
    }

    @Override
    public void popupWhichCoinPressed(boolean doesFirstCoinToBeMoved) {
        cancelPopup();
        if (doesFirstCoinToBeMoved) {
            moveCoin(this.gameBoard.currentPlayer.getIndexOfCoinAt(1));
            if (this._game.isOnlineMatch) {
                this._game.gameListener.onlineEventCoinIsChosen(1);
            }
        } else {
            moveCoin(this.gameBoard.currentPlayer.getIndexOfCoinAt(53));
            if (this._game.isOnlineMatch) {
                this._game.gameListener.onlineEventCoinIsChosen(53);
            }
        }
    }

    @Override
    public void popupCannotMoveCoinPressed() {
        cancelPopup();
    }

    @Override
    public void popupCannotEnterPressed(boolean autoSelectCoin) {
        cancelPopup();
        if (this.popupType == PopupTypes.CANNOT_ENTER_HOUSE_WITH_MULTIPLE_CHOICES) {
            if (autoSelectCoin) {
                processAutoCoinSelection();
            } else {
                moveCurrentBoardCoin(false);
            }
        } else {
            moveCurrentBoardCoin(false);
        }
    }

    /**
     * Starts the emoji at its current position, set earlier by setAnimojisPosition, and flies it
     * in 0.25 s to the target colour's launch origin; onEvent then plays its animation there.
     */
    private void launchEmoji(GameAnimatedEmoji animatedEmoji, int emoji, GameData.CoinType oppoEmojiColor) {
        animatedEmoji.launch(emoji);
        this.stage.addActor(animatedEmoji);
        EmojiTweenData emojiTweenData = new EmojiTweenData(animatedEmoji, emoji, oppoEmojiColor);
        Vector2 position = CoinFactory.getPlayerLaunchOrigin(oppoEmojiColor);
        Tween.to(animatedEmoji, 0, 0.25f).target(this.gameBoard.getX() + position.x, this.gameBoard.getY() + position.y).setUserData(emojiTweenData).setCallback(this).ease(Quad.OUT).start(this.tweenManager);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void dispose() {
        super.dispose();
        this.soundClaps.dispose();
        this.soundCheers.dispose();
        this.soundCoinCut.dispose();
        this.soundDiceTouch.dispose();
        this.soundCoinMove.dispose();
        this.messageRedFont.dispose();
        this.messageBlueFont.dispose();
        this.messageGreenFont.dispose();
        this.messageYellowFont.dispose();
        this.stage.dispose();
        for (Texture texture : this.downloadedTextures) {
            texture.dispose();
        }
        this.downloadedTextures.clear();
        ImageLoader.dispose();
    }

    /**
     * An enum to keep track of particle animation states.
     */
    public enum ParticleAnimation {
        /**
         * Each value other than NONE selects one branch in renderView and a cut-off on stateTime.
         */
        COIN_ENTRY_BOARD, COIN_REACH_HOME, COIN_REACH_LAUNCH_PAD, NONE
    }

    /**
     * Selects the listener dialog in showPopupWindow and, for the cannot-enter cases, the branch
     * taken in popupCannotEnterPressed.
     */
    public enum PopupTypes {
        POPUP_EXIT_SHOWING, COIN_CUT, WHICH_COIN, ONLINE_OPPONENT_DROP_WITH_PLAYERS,
        ONLINE_OPPONENT_DROP_WITH_NO_PLAYERS, ONLINE_SELF_DROP, CANNOT_ENTER_HOUSE_WITH_MULTIPLE_CHOICES,
        CANNOT_ENTER_HOUSE_WITH_SINGLE_CHOICE, CANNOT_MOVE_COIN
    }

    /**
     * An enum to keep track of the popup states
     */
    public enum PopupStates {
        /**
         * Any value other than NONE blocks taps in touchUp and throw starts in touchDown and
         * touchDragged.
         */
        NONE, POPUP_SHOWING_OFFLINE, POPUP_SHOWING_ONLINE_SELF, POPUP_SHOWING_ONLINE_OPPONENT
    }

    /**
     * An enum to keep track of the game states
     */
    public enum GameStates {
        /**
         * The WAITING_ONLINE_PLAYER_OPPONENT_* values are also the only states in which queued
         * online events are applied.
         */
        GAME_START, GAME_OVER, GAME_PAUSE, PLAYER_WON, DICE_ROLLING, COIN_MOVING,
        WAITING_ONLINE_PLAYER_SELF_THROW_DICE,
        WAITING_ONLINE_PLAYER_OPPONENT_THROW_DICE,
        WAITING_OFFLINE_PLAYER_THROW_DICE,
        WAITING_ONLINE_PLAYER_SELF_CHOOSE_COIN,
        WAITING_ONLINE_PLAYER_OPPONENT_CHOOSE_COIN,
        WAITING_OFFLINE_PLAYER_CHOOSE_COIN,
        WAITING_GENERAL, WAITING_NEXT_PLAYER, WAITING_ANDROID,
    }
}
