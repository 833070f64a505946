package com.sylanix.apps.ludoorg;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.sylanix.apps.ludoorg.data.DOPlayer;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.ChatPopup;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.data.PlayerData;
import com.sylanix.games.ludo.main.game.LudoGame;
import com.sylanix.games.ludo.main.utils.IGameListener;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the game view and routes game, network and popup callbacks. All match state below belongs
 * to one activity instance.
 */
public class PusherActivity extends AndroidApplication implements
        IGameListener,
        PusherManagerListener,
        ILoungePopup,
        IChatPopup,
        IEmojiPopup {

    private LudoApplication ludoApp;

    private LudoGame ludoGame;
    private ChatPopup chatPopup;

    /**
     * Match roster in seat order. Bot lookups below scan it from the start, so earlier entries win
     * when several qualify.
     */
    private List<MatchPlayer> matchPlayers;
    private MatchPlayer selfMatchPlayer;

    /**
     * Empty until a host is known. prepareCoinsForTesting compares player ids against it.
     */
    private String hostPlayerId = "";

    private MatchPlayer currentMatchPlayer;
    private MatchPlayer previousMatchPlayer;

    private enum MatchStatus {
        LOUNGE,
        STARTED,
        OVER
    }

    private enum MatchMode {
        PRIVATE,
        PUBLIC,
        BOTS
    }

    private enum MatchPlayerType {
        PLAYER_SELF,
        PLAYER_OPPONENT,
        BOT_SELF,
        BOT_OPPONENT
    }

    private enum MatchPlayerStatus {
        PLAYING,
        CONNECTING,
        AUTO,
        DISCONNECTED,
        WON
    }

    private enum ActionType {
        ROLL_DICE,
        CHOOSE_COIN,
        RETIRE_COIN
    }

    private enum BotMood{
        HAPPY,
        SAD,
        ANGRY,
        NORMAL
    }

    private enum BotDiceThrowType{
        THROW,
        TOUCH,
        MIX
    }

    private enum BotDiceThrowDelay{
        SLOW,
        NORMAL,
        LIFE_MISS
    }

    private enum BotExpressiveType{
        EXPRESSIVE,
        NON_EXPRESSIVE,
        AVERAGE
    }

    private enum CounterPhase{
        PHASE_1,
        PHASE_2,
        PHASE_3
    }

    /**
     * One game move. Fields that an action type does not use are left unset.
     */
    class SyncAction {
        ActionType type;
        int diceResult;
        int coinPosition;
        int coinIndex;
        int coinPositions[];
        List<Integer> coinIndices;

        /**
         * Numeric code for the action: 0 roll, 1 choose, 2 retire. The codes come from this
         * switch, not from enum order, so reordering ActionType keeps them stable. -1 results only
         * for a constant with no case here.
         */
        int getType() {
            switch (type) {
                case ROLL_DICE:
                    return 0;
                case CHOOSE_COIN:
                    return 1;
                case RETIRE_COIN:
                    return 2;
            }
            return -1;
        }
    }

    /**
     * Per-seat state for humans and bots. The bot fields drive only bot mood and chat.
     */
    class MatchPlayer {
        String id;
        String name;
        int country;
        int profileId;
        String profileURI;
        String avatarURI = "";
        int totalWins;
        GameData.CoinType coinType;
        MatchPlayerType type;
        PlayerData playerData;
        /**
         * -1 means no drop score is recorded. setBotBehavior restores it for BOT_SELF.
         */
        float dropScore = -1;
        BotMood botMood = BotMood.NORMAL;
        BotDiceThrowDelay botDiceThrowDelay = BotDiceThrowDelay.NORMAL;
        BotExpressiveType botExpressiveType = BotExpressiveType.AVERAGE;
        BotDiceThrowType botDiceThrowType = BotDiceThrowType.MIX;
        /**
         * MathUtils.random with ints includes both ends, so this is 1 to 4.
         */
        int botMinLifesToPlay = MathUtils.random(1, 4);
        int botTotalTimesDiceThrown = 0;
        int botTotalTimesDiceThrownWithNoCoinMove = 0;
        int botCoinCutParity = 0;
        int totalTimesChatMessageSent = 0;
        int totalLifesLeft = 5;
        int botConsecutiveMagicNoTimes = 0;
        final GameEmoticon.Emotion emotion = GameEmoticon.Emotion.NORMAL;
        boolean hasOpponentNotCutCoin = false;
        boolean botScoreReachedTop = false;
        boolean botScoreReachedBottom = false;
        boolean isIOS;

        MatchPlayerStatus status = MatchPlayerStatus.PLAYING;

        /**
         * This constructor only ever assigns human types. Bot types must be set afterwards.
         */
        MatchPlayer(boolean isSelf) {
            if (isSelf) {
                type = MatchPlayerType.PLAYER_SELF;
            } else {
                type = MatchPlayerType.PLAYER_OPPONENT;
            }
        }

        boolean isSelfPlayer() {
            return type == MatchPlayerType.PLAYER_SELF;
        }

        /**
         * CONNECTING and AUTO still count as in the match. Only DISCONNECTED and WON drop out.
         */
        boolean isPlaying() {
            return status == MatchPlayerStatus.PLAYING
                    || status == MatchPlayerStatus.AUTO
                    || status == MatchPlayerStatus.CONNECTING;
        }

        boolean isBotPlayer(){
            return type == MatchPlayerType.BOT_SELF
                    || type == MatchPlayerType.BOT_OPPONENT;
        }

        boolean isPhysicalPlayer(){
            return type == MatchPlayerType.PLAYER_SELF
                    || type == MatchPlayerType.PLAYER_OPPONENT;
        }

        /**
         * The mood changes for every player type, but only BOT_SELF may send chat.
         */
        void makeAngry(){
            boolean send = false;
            botMood = BotMood.ANGRY;
            if(type == MatchPlayerType.BOT_SELF){
                // Chance to speak depends on expressiveness. AVERAGE is 1 in 5 (0..4 must hit 2).
                // EXPRESSIVE is 1 in 2. NON_EXPRESSIVE is 1 in 11 (0..10 must hit 5). The other
                // mood methods and getRandomBotSelfPlayer use the same rolls.
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send){
                    // Half the time an emoticon is sent, otherwise an emoji.
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        // The repeats set the odds: 8 in 11 ANGRY, 2 SAD, 1 NORMAL.
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.ANGRY,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.NORMAL
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        // 15 entries. FURY and ANGRY appear 4 times each and the rest once, so 8
                        // picks in 15 are one of those two.
                        GameData.Emoji[] angryEmojis = {
                                GameData.Emoji.CRY,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.FURY,
                                GameData.Emoji.CROSS_FINGERS,
                                GameData.Emoji.BOMB,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.PUNCH
                        };
                        int num = MathUtils.random(0, angryEmojis.length - 1);
                        GameData.Emoji emoji = angryEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        /**
         * Same flow as makeAngry, using the sad pools.
         */
        void makeSad(){
            boolean send = false;
            botMood = BotMood.SAD;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send) {
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        // 8 in 11 SAD, 2 BAD, 1 NORMAL.
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.SAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.NORMAL
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        // 15 entries. SAD and ANGRY appear 4 times each.
                        GameData.Emoji[] sadEmojis = {
                                GameData.Emoji.CRY,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.FURY,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.ANGRY,
                                GameData.Emoji.SAD,
                                GameData.Emoji.CROSS_FINGERS,
                                GameData.Emoji.BOMB,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.PUNCH
                        };
                        int num = MathUtils.random(0, sadEmojis.length - 1);
                        GameData.Emoji emoji = sadEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        void makeHappy(){
            boolean send = false;
            botMood = BotMood.HAPPY;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send) {
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        // 8 in 11 HAPPY, 2 BAD, 1 NORMAL.
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.HAPPY,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.NORMAL
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        // Nine distinct entries, each equally likely.
                        GameData.Emoji[] happyEmojis = {
                                GameData.Emoji.THINK,
                                GameData.Emoji.COOL,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.LAUGH,
                                GameData.Emoji.HAPPY,
                                GameData.Emoji.BOMB,
                                GameData.Emoji.PUNCH,
                                GameData.Emoji.VICTORY,
                                GameData.Emoji.THUMBS_UP
                        };
                        int num = MathUtils.random(0, happyEmojis.length - 1);
                        GameData.Emoji emoji = happyEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        void makeNormal(){
            boolean send = false;
            botMood = BotMood.NORMAL;
            if(type == MatchPlayerType.BOT_SELF){
                switch (botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            send = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        send = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            send = true;
                        }
                        break;
                    }
                }
                if(send) {
                    boolean emoticon = MathUtils.randomBoolean();
                    if(emoticon){
                        // 8 in 11 NORMAL, 2 BAD, 1 HAPPY.
                        GameEmoticon.Emotion[] emotions = {
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.NORMAL,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.BAD,
                                GameEmoticon.Emotion.HAPPY
                        };

                        int num = MathUtils.random(0, emotions.length - 1);
                        GameEmoticon.Emotion emotion = emotions[num];
                        sendEmoticonForBot(this, emotion);
                    }
                    else {
                        // THUMBS_UP is listed twice, giving it 2 chances in 11.
                        GameData.Emoji[] normalEmojis = {
                                GameData.Emoji.THINK,
                                GameData.Emoji.QUITE,
                                GameData.Emoji.HAPPY,
                                GameData.Emoji.COIN,
                                GameData.Emoji.CROSS_FINGERS,
                                GameData.Emoji.VICTORY,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.THUMBS_UP,
                                GameData.Emoji.HAND_SHAKE,
                                GameData.Emoji.BYE_BYE,
                                GameData.Emoji.CLAPS,
                                };

                        int num = MathUtils.random(0, normalEmojis.length - 1);
                        GameData.Emoji emoji = normalEmojis[num];
                        sendEmojiForBot(this, emoji);
                    }
                }
            }
        }

        /**
         * Each score reaction fires at most once per player, because its flag is never cleared
         * here.
         */
        void scoreReceived(int target, int score){
            // Targets of 20 or less never trigger either reaction.
            if(target <= 20){
                return;
            }
            if(!botScoreReachedTop && (score >= target)){
                botScoreReachedTop = true;
                scoreReachedTop();
            }
            // Fires when the score trails the target by 47 or more, e.g. target 60 and score 13.
            if(!botScoreReachedBottom && (target - score) >= (50 - 3)){
                botScoreReachedBottom = true;
                scoreReachedRockBottom();
            }
        }

        void scoreReachedTop(){
            makeHappy();
        }

        void scoreReachedRockBottom(){
            makeSad();
        }

        /**
         * Updates the mood counters after a throw. isCoinMoved false means the throw moved
         * nothing.
         */
        void handleDiceThrown(int diceResult, boolean isCoinMoved, boolean coinExistAtHome){
            if(diceResult == 6){
                botConsecutiveMagicNoTimes++;
                // Trips on the third 6 in a row. It trips again on every further 6 until a non-6
                // resets the count.
                if(botConsecutiveMagicNoTimes > 2) {
                    if(botMood == BotMood.ANGRY || botMood == BotMood.SAD){
                        makeNormal();
                    }
                    else{
                        makeHappy();
                    }
                }
            }
            else
            {
                botConsecutiveMagicNoTimes = 0;
            }
            if(isCoinMoved){
                botTotalTimesDiceThrownWithNoCoinMove = 0;
            }
            else
            {
                botTotalTimesDiceThrownWithNoCoinMove++;
                if(coinExistAtHome) {
                    // With a coin at home the bot turns angry on the third moveless throw in a
                    // row; otherwise it takes the sixth. An already angry bot is left alone, so no
                    // repeated chat is sent.
                    if (botTotalTimesDiceThrownWithNoCoinMove > 2 && botMood != BotMood.ANGRY) {
                        makeAngry();
                    }
                }
                else {
                        if (botTotalTimesDiceThrownWithNoCoinMove > 5 && botMood != BotMood.ANGRY) {
                            makeAngry();
                        }
                }
            }
        }

        /**
         * Parity is cuts made minus cuts suffered. At zero or above after a cut the bot turns
         * happy; below zero it only returns to normal.
         */
        void handleCuttingOpponentCoin(boolean isCoinMoved){
            if(isCoinMoved) {
                botCoinCutParity++;
                if (botCoinCutParity >= 0) {
                    makeHappy();
                } else {
                    makeNormal();
                }
                respondCuttingOpponentForBot(this);
            }
        }

        void handleOpponentCuttingCoin(boolean isCoinMoved){
            if(isCoinMoved) {
                // Checked after the decrement. A bot still even or ahead turns angry; one behind
                // turns sad.
                botCoinCutParity--;
                hasOpponentNotCutCoin = false;
                if (botCoinCutParity >= 0) {
                    makeAngry();
                } else {
                    makeSad();
                }
                respondOpponentCuttingForBot(this);
            }
            else
            {
                // The flag stays set until the next call where a coin actually moved.
                hasOpponentNotCutCoin = true;
                respondOpponentNotCuttingForBot(this);
            }
        }

        void handleCoinMoved(boolean isCoinMoved){
            if(isCoinMoved){
                // The mood is only refreshed when not already happy, but the reply below is sent
                // every time.
                if(!(this.botMood == BotMood.HAPPY)){
                    makeHappy();
                }
                respondReachingHomeForBot(this);
            }
        }

        /**
         * Reads different keys (playerName, countryID, ...) than setObject(JSONObject). The string
         * is parsed before id is assigned, so malformed JSON leaves the player untouched. A
         * missing key keeps the fields after it at their old values and skips the avatar.
         */
        void setUserInfo(String id, String jsonData){
            try {
                JSONObject dataObj = new JSONObject(jsonData);
                this.id = id;
                name = dataObj.getString("playerName");
                country = dataObj.getInt("countryID");
                profileId = dataObj.getInt("profileID");
                profileURI = dataObj.getString("profileURI");
                totalWins = dataObj.getInt("totalWins");
                // isIOS is optional and reads as false when absent.
                isIOS = dataObj.has("isIOS") && dataObj.getBoolean("isIOS");
                setAvatarURI();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }



        void setObject(DOPlayer databaseObject){
            this.id = databaseObject.objectID;
            this.name = databaseObject.playerName;
            this.country = databaseObject.countryID;
            this.profileId = databaseObject.profileID;
            this.profileURI = databaseObject.profileURI;
            this.totalWins = databaseObject.totalWins;
            this.setAvatarURI();
        }

        /**
         * Reads the short keys that getObject writes, so the two round-trip. On a missing key, the
         * fields read before it are already overwritten.
         */
        void setObject(JSONObject jsonObject){
            try {
                this.id = jsonObject.getString("_id");
                this.name = jsonObject.getString("name");
                this.country = jsonObject.getInt("country");
                this.profileId = jsonObject.getInt("profile");
                this.profileURI = jsonObject.getString("profileUri");
                this.totalWins = jsonObject.getInt("wins");
                this.isIOS = jsonObject.has("isIOS") && jsonObject.getBoolean("isIOS");
                this.setAvatarURI();
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * Writes the same keys that setObject(JSONObject) reads. avatarURI and game state are not
         * included.
         */
        public JSONObject getObject()
        {
            JSONObject json = new JSONObject();
            try {
                json.put("_id", this.id);
                json.put("name", this.name);
                json.put("country", this.country);
                json.put("profile", this.profileId);
                json.put("profileUri", this.profileURI);
                json.put("wins", this.totalWins);
                json.put("isIOS", this.isIOS);
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Relies on the outer ludoApp being set before any player data is loaded. A positive
         * profileId uses getAvatarImageURI; zero or below falls back to profileURI.
         */
        private void setAvatarURI(){
            if(profileId > 0){
                avatarURI = ludoApp.getAvatarImageURI(profileId);
            }
            else {
                avatarURI = ludoApp.getFacebookProfileImageURI(profileURI);
            }
        }

        /**
         * Each trait is rolled from random(0,2). Two values pick a named variant and the third
         * keeps the default, so each outcome has about a 1 in 3 chance. Mood always restarts at
         * NORMAL.
         */
        private void setBotBehavior(){
            if(type == MatchPlayerType.BOT_SELF){
                dropScore = -1;
            }
            this.botMood = BotMood.NORMAL;
            this.botDiceThrowDelay = BotDiceThrowDelay.NORMAL;
            int num = MathUtils.random(0, 2);
            switch (num){
                case 0:{
                    this.botDiceThrowDelay = BotDiceThrowDelay.LIFE_MISS;
                    break;
                }
                case 1:{
                    this.botDiceThrowDelay = BotDiceThrowDelay.SLOW;
                    break;
                }
            }
            this.botExpressiveType = BotExpressiveType.AVERAGE;
            num = MathUtils.random(0, 2);
            switch (num){
                case 0:{
                    this.botExpressiveType = BotExpressiveType.EXPRESSIVE;
                    break;
                }
                case 1:{
                    this.botExpressiveType = BotExpressiveType.NON_EXPRESSIVE;
                    break;
                }
            }

            this.botDiceThrowType = BotDiceThrowType.MIX;
            num = MathUtils.random(0, 2);
            switch (num){
                case 0:{
                    this.botDiceThrowType = BotDiceThrowType.THROW;
                    break;
                }
                case 1:{
                    this.botDiceThrowType = BotDiceThrowType.TOUCH;
                    break;
                }
            }
        }

        @Override
        public String toString() {
            return "[" + id + "] [" + type + "] [" + coinType + "] [" + name + "] [Drop Score " + dropScore +"]";
        }
    }

    /**
     * Bot AI
     */
    private MatchPlayer getRandomBotSelfPlayer(){
        // Returns the first BOT_SELF in roster order that is strictly PLAYING and passes its
        // expressiveness roll. AUTO and CONNECTING bots do not qualify. Returns null when no bot
        // passes.
        MatchPlayer matchPlayer = null;
        for(MatchPlayer mPlayer : this.matchPlayers){
            if(mPlayer.status == MatchPlayerStatus.PLAYING
                    && mPlayer.type == MatchPlayerType.BOT_SELF) {
                boolean response = false;
                switch (mPlayer.botExpressiveType)
                {
                    case AVERAGE:{
                        int num = MathUtils.random(0, 4);
                        if(num == 2){
                            response = true;
                        }
                        break;
                    }
                    case EXPRESSIVE:{
                        response = MathUtils.randomBoolean();
                        break;
                    }
                    case NON_EXPRESSIVE:{
                        int num = MathUtils.random(0, 10);
                        if(num == 5){
                            response = true;
                        }
                        break;
                    }
                }
                if(response) {
                    matchPlayer = mPlayer;
                    break;
                }
            }
        }
        return matchPlayer;
    }

    /**
     * Testing
     */
    private void prepareCoinsForTesting(){
        // The host's human seat and every bot seat get fixed positions, written directly into the
        // shared game data. Other human seats keep their positions.
        for(MatchPlayer matchPlayer : this.matchPlayers) {
            PlayerData selectedPlayer = null;
            if(matchPlayer.isPhysicalPlayer()){
                switch (matchPlayer.coinType){
                    case RED:{
                        selectedPlayer = this.ludoApp.gameData.redPlayerData;
                        break;
                    }
                    case GREEN:{
                        selectedPlayer = this.ludoApp.gameData.greenPlayerData;
                        break;
                    }
                    case YELLOW:{
                        selectedPlayer = this.ludoApp.gameData.yellowPlayerData;
                        break;
                    }
                    case BLUE:{
                        selectedPlayer = this.ludoApp.gameData.bluePlayerData;
                        break;
                    }
                }
                if(selectedPlayer != null) {
                    // Requires id to be non-null for every human seat.
                    if (matchPlayer.id.equals(this.hostPlayerId)) {
                        selectedPlayer.positions[0] = 59;
                        selectedPlayer.positions[1] = 59;
                        selectedPlayer.positions[2] = 59;
                        selectedPlayer.positions[3] = 58;
                    }
                }
            }
            else
            {
                switch (matchPlayer.coinType){
                    case RED:{
                        selectedPlayer = this.ludoApp.gameData.redPlayerData;
                        break;
                    }
                    case GREEN:{
                        selectedPlayer = this.ludoApp.gameData.greenPlayerData;
                        break;
                    }
                    case YELLOW:{
                        selectedPlayer = this.ludoApp.gameData.yellowPlayerData;
                        break;
                    }
                    case BLUE:{
                        selectedPlayer = this.ludoApp.gameData.bluePlayerData;
                        break;
                    }
                }
                if(selectedPlayer != null) {
                    selectedPlayer.positions[0] = 3;
                    selectedPlayer.positions[1] = 7;
                    selectedPlayer.positions[2] = 21;
                    selectedPlayer.positions[3] = 13;
                }
            }
        }
    }


    /**
     * Update
     */

    private void handleSelfPlayerChatWindow(boolean disconnected, int totalLifesLeft){
        // Nothing is queued while the popup is hidden, so these notices are not kept for later.
        if(chatPopup.isShowing()) {
            String message = "";
            if(disconnected){
                // Zero or fewer lives means fully disconnected. Otherwise the message reports the
                // lives remaining.
                if(totalLifesLeft <= 0){
                    message = "ALL YOUR LIVES LOST, YOU ARE DISCONNECTED!..";
                }
                else
                {
                    message = "ONE LIFE LOST, YOU STILL HAVE " + totalLifesLeft + " LIVES LEFT!..";
                }
            }
            else{
                message = "YOUR TURN NOW!..";
            }
            queueChatMessage(selfMatchPlayer, message);
        }
    }

    /**
     * On the first call previous is set equal to current, so previousMatchPlayer is never null
     * after any call.
     */
    private void setCurrentMatchPlayer(MatchPlayer matchPlayer){
        this.previousMatchPlayer = this.currentMatchPlayer;
        this.currentMatchPlayer = matchPlayer;
        if(this.previousMatchPlayer == null){
            this.previousMatchPlayer = this.currentMatchPlayer;
        }
    }

    private void setAllMatchPlayersLifesLost(){
        for(MatchPlayer matchPlayer : this.matchPlayers){
            // Seats without a coin type are skipped, since the game is addressed by coin type.
            if(matchPlayer != null && matchPlayer.coinType != null) {
                // Passes 0 for every seat that has a coin type.
                this.ludoGame.setPlayerConnected(matchPlayer.coinType, 0);
            }
        }
    }



    private void showLog(final String message){
        // The game is updated from the UI thread. message is final so the Runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ludoGame.displayMessage(message);
            }
        });
    }

    /**
     * These callbacks are intentionally empty in this activity.
     */
    @Override
    public void scoreUpdated(GameData data) {

    }

    @Override
    public void showCannotMoveCoinPopup() {

    }

    @Override
    public void showCannotEnterPopup(boolean validations) {

    }
}
