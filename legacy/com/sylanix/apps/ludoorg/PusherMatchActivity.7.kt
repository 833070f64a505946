package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.game.data.CoinData
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.PusherListener
import kotlin.random.Random

/**
 * Drives the reactions of the bots this device runs in an online match: mood, emoji, emoticon and
 * chat. Every handler below checks isDeviceHostingOnlineMatch() and isOnlinePlayingSelfBot first,
 * so calls about other players or from a non-hosting device do nothing.
 */
class PusherMatchActivity : MatchActivity(), PusherListener {

    /**
     * lateinit: reading mode before it is set throws. respondToMatchStartForBot reads it.
     */
    internal lateinit var mode: Mode
    /**
     * Stays 0 until set; getBotDiceRollDelay treats any value other than 4 as the smaller-match
     * schedule.
     */
    internal var totalPlayersRequired = 0
    internal var status = Status.Lounge

    /**
     * The first threshold is low (3..8). After a keep-quiet reply it becomes 9..40, so later
     * rebukes need more messages.
     */
    private var keepQuietMessageThreshold = random(3, 8)

    /**
     * Runs on the UI thread because the dialog is a view. It only updates text on a dialog already
     * showing during a started match.
     */
    internal fun networkConnected() {
        runOnUiThread {
            if (rejoinDialog.isShowing && status == Status.Started) rejoinDialog.apply {
                setTitle("Rejoining the match")
                setMessage("Connected, rejoining the match, please wait..")
            }
        }
    }

    /**
     * Returns a (start, end) delay window. In 4-player matches, rolls 0, 1 and 2 get fixed windows
     * whose upper end shrinks from 6000 to 4000. Otherwise only roll 1 gets a fixed window. Every
     * other roll, and every roll from the fourth on, uses getProbableDelay.
     */
    internal fun getBotDiceRollDelay(bot: PlayerData): Pair<Int, Int> {

        val delay: Pair<Int, Int> = if (bot.botTotalTimesDiceRolled < 4) {
            if (totalPlayersRequired == 4) {
                when (bot.botTotalTimesDiceRolled) {
                    0 -> Pair(2000, 6000)
                    1 -> Pair(2000, 5000)
                    2 -> Pair(2000, 4000)
                    else -> getProbableDelay(bot)
                }
            } else {

                when (bot.botTotalTimesDiceRolled) {
                    1 -> Pair(2000, 6000)
                    else -> getProbableDelay(bot)
                }
            }
        } else getProbableDelay(bot)

        return delay
    }

    /**
     * The roll count is bumped before anything else. getBotDiceRollDelay reads it to pick the next
     * delay window.
     */
    private fun handlePlayerDiceRoll(player: PlayerData) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {

            player.apply {

                botTotalTimesDiceRolled++

                if (diceResult == data.magicDiceNo) {

                    // Counts only unbroken runs of magic rolls; any other roll resets it to 0.
                    // From the third magic roll in a row, an Angry or Sad bot calms to Normal and
                    // any other bot turns Happy.
                    botConsecutiveMagicNoTimes++

                    if (botConsecutiveMagicNoTimes > 2)
                        if (botMood == BotMood.Angry || botMood == BotMood.Sad) makeBotNormal(bot = player) else makeBotHappy(bot = player)


                    // Inside this branch the second argument is always true.
                    val movableCoins = getMovableCoins(diceResult, data.magicDiceNo == diceResult)
                    if (movableCoins.isEmpty()) {
                        botTotalTimesDiceRolledNoCoinMove++

                        if (coinsOnBoard) {
                            if (botTotalTimesDiceRolledNoCoinMove > 2 && botMood != BotMood.Angry)
                                makeBotAngry(bot = player)
                        } else {
                            if (botTotalTimesDiceRolledNoCoinMove > 5 && botMood != BotMood.Angry)
                                makeBotAngry(bot = player)
                        }

                    } else botTotalTimesDiceRolledNoCoinMove = 0
                } else botConsecutiveMagicNoTimes = 0
            }
        }
    }

    private fun handlePlayerCoinMovement(player: PlayerData, coin: CoinData) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {
            // Reaching position 59 triggers the celebratory chat.
            if (coin.position == 59) {
                // The mood check runs when the delayed block fires, not when the coin lands. The
                // block goes out after 2000..6000.
                handler.postDelayed({
                    if (player.botMood != BotMood.Happy) makeBotHappy(bot = player)

                    if (canBotRespondToEvents(bot = player)) {
                        sendChatForBot(
                            bot = player, message = arrayOf(
                                "Super",
                                "Lovely",
                                "Happy",
                                "Gonna win",
                                "Lets see who wins",
                                "Got one finally",
                                "Come on",
                                "Wow",
                                "Keep up",
                                "Game starts now",
                                "Three to go",
                                "Three more",
                                "Fortunate",
                                "All is well",
                                "Do your best",
                                "Triumph",
                                "Seize the day",
                                "Cant stop now",
                                "sweep",
                                "Karma",
                                "Against all odds",
                                "Glad",
                                "Bull's eye",
                                "Somebody stop me",
                                "Blessed",
                                "Splendid",
                                "Safe and sound",
                                "That just happened",
                                "Whoopee",
                                "Hallelujah",
                                "Yippee",
                                "Hooray",
                                "Home sweet home"
                            ).random()
                        )
                    }
                }, randomLong(2000, 6000))
            }

            val topScore = data.topScore

            // Score moods apply only once topScore passes 20, and each flag fires at most once per
            // bot. Example: topScore 60 and score 13 leave a gap of 47, so the bot turns Sad.
            if (topScore > 20) {

                if (!player.botScoreReachedTop && player.score >= topScore) {
                    player.botScoreReachedTop = true
                    makeBotHappy(bot = player)
                }

                if (!player.botScoreReachedBottom && topScore - player.score >= 47) {
                    player.botScoreReachedBottom = true
                    makeBotSad(bot = player)
                }
            }
        }
    }

    internal fun handlePlayerRetiringCoin(player: PlayerData) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {

            // botCoinCutParity is a running balance. It gains +1 for each coin this bot retires
            // and -1 for each agreed decision in handlePlayerCoinRetireDecision.
            player.botCoinCutParity++

            handler.postDelayed({

                // The balance is read when the delayed block runs, so a decision arriving inside
                // the delay is already counted.
                if (player.botCoinCutParity >= 0) makeBotHappy(bot = player) else makeBotNormal(bot = player)

                if (canBotRespondToEvents(bot = player)) {
                    sendChatForBot(
                        bot = player, message = arrayOf(
                            "Ha ha",
                            "Sorry",
                            "No other way",
                            "Forgive me",
                            "No worry",
                            "Just game",
                            "Dont mind",
                            "Please dont mistake",
                            "No choice, sorry",
                            "Need to win, sorry",
                            "You can come back",
                            "You will win",
                            "Sorry, ur good",
                            "You will loose",
                            "Cut me",
                            "Mistake, sorry",
                            "Will not do, sorry",
                            "Play well",
                            "You'll loose",
                            "You'll win",
                            "Keep up",
                            "Try again",
                            "Victory is inevitable",
                            "Lol",
                            "You had time",
                            "Woo hoo!",
                            "Circumstances",
                            "Forget about it",
                            "Slayed",
                            "Keep trying",
                            "RIP",
                            "Never give up",
                            "Happy trails",
                            "Chopped",
                            "Wasted",
                            "Hard luck",
                            "Bad luck",
                            "Never mind",
                            "YOLO"
                        ).random()
                    )
                }
            }, randomLong(2000, 6000))
        }
    }

    /**
     * The flag and the parity change happen inside the delayed block, not when the decision
     * arrives. Reads within the next 2000..6000 still see the old values.
     */
    internal fun handlePlayerCoinRetireDecision(player: PlayerData, agreed: Boolean) {
        if (isDeviceHostingOnlineMatch() && player.isOnlinePlayingSelfBot) {

            handler.postDelayed({

                player.hasOpponentNotCutCoin = agreed

                if (agreed) {
                    // A decrement to 0 or above means the bot has retired more coins than it has
                    // been let off, so it turns Angry. Example: parity 2 becomes 1, so Angry.
                    // Parity 0 becomes -1, so Sad.
                    player.botCoinCutParity--
                    if (player.botCoinCutParity >= 0) makeBotAngry(bot = player) else makeBotSad(bot = player)

                    if (canBotRespondToEvents(bot = player)) {
                        sendChatForBot(
                            bot = player, message = arrayOf(
                                "Bad",
                                "Bad move",
                                "I’m sad",
                                "Please dont do again",
                                "Will cut you",
                                "Wrong",
                                "Wrong move",
                                "You bad",
                                "You wrong",
                                "Dont do",
                                "Please dont",
                                "You will pay for this",
                                "Ur bad",
                                "You r bad",
                                "Why you cut me",
                                "Why me",
                                "I’m not bad player",
                                "Will revenge",
                                "Lucky!",
                                "Beginners luck",
                                "Seriously",
                                "I'll avenge",
                                "You lose",
                                "For real",
                                "Miracle happens",
                                "Be prepared",
                                "BRB",
                                "Cruel",
                                "B4N",
                                "Why so serious",
                                "Be right back",
                                "Bye for now",
                                "I'll be back",
                                "You asked for it",
                                "I'll even the score",
                                "You'll regret this",
                                "I'll retaliate"
                            ).random()
                        )
                    }

                } else {

                    if (canBotRespondToEvents(bot = player)) {
                        sendChatForBot(
                            bot = player, message = arrayOf(
                                "Good",
                                "Good move",
                                "I’m happy thanks",
                                "Thanks",
                                "Will not cut you",
                                "Right, thanks",
                                "Right move",
                                "You good",
                                "You right",
                                "I will not do",
                                "I wont",
                                "Thanks for this",
                                "Ur good",
                                "You r lovely",
                                "Why you not cut me",
                                "Nice",
                                "I’m also good",
                                "Thanks buddy",
                                "You're the best",
                                "I'm humbled",
                                "I'm grateful",
                                "You're great",
                                "Thats sweet",
                                "GR8",
                                "Tender hearted",
                                "Glad",
                                "Divine",
                                "Great",
                                "Blessed",
                                "I'm touched",
                                "Got your back",
                                "TYVM",
                                "WOW",
                                "I'm pleased",
                                "Impressed",
                                "I'm Impressed",
                                "Wow, you",
                                "You're a saviour"
                            ).random()
                        )
                    }
                }
            }, randomLong(2000, 6000))
        }
    }

    private fun makeBotHappy(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Happy,
            emoji = arrayOf(
                Emoji.Think,
                Emoji.Cool,
                Emoji.Quite,
                Emoji.Laugh,
                Emoji.Happy,
                Emoji.Bomb,
                Emoji.Punch,
                Emoji.Victory,
                Emoji.ThumbsUp
            ), emoticon = arrayOf(Emoticon.Normal, Emoticon.Bad, Emoticon.Happy)
        )
    }

    private fun makeBotAngry(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Angry,
            emoji = arrayOf(
                Emoji.Cry,
                Emoji.Quite,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Fury,
                Emoji.CrossFingers,
                Emoji.Bomb,
                Emoji.ThumbsUp,
                Emoji.Punch
            ), emoticon = arrayOf(Emoticon.Normal, Emoticon.Sad, Emoticon.Angry)
        )
    }

    private fun makeBotSad(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Sad,
            emoji = arrayOf(
                Emoji.Cry,
                Emoji.Quite,
                Emoji.Fury,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.Angry,
                Emoji.Sad,
                Emoji.CrossFingers,
                Emoji.Bomb,
                Emoji.ThumbsUp,
                Emoji.Punch
            ), emoticon = arrayOf(Emoticon.Normal, Emoticon.Bad, Emoticon.Sad)
        )
    }

    private fun makeBotNormal(bot: PlayerData) {
        setBotMood(
            bot = bot,
            mood = BotMood.Normal,
            emoji = arrayOf(
                Emoji.Think,
                Emoji.Quite,
                Emoji.Happy,
                Emoji.Coin,
                Emoji.CrossFingers,
                Emoji.Victory,
                Emoji.ThumbsUp,
                Emoji.ThumbsUp,
                Emoji.HandShake,
                Emoji.ByeBye,
                Emoji.Claps
            ), emoticon = arrayOf(Emoticon.Happy, Emoticon.Bad, Emoticon.Normal)
        )
    }

    /**
     * Emoji arrays may repeat entries on purpose to weight the pick. In the angry list, Fury and
     * Angry appear four times each.
     */
    private fun setBotMood(
        bot: PlayerData,
        mood: BotMood,
        emoji: Array<Emoji>,
        emoticon: Array<Emoticon>
    ) {
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot) {

            bot.botMood = mood

            val shouldSendMood = when (bot.botExpressiveType) {
                // Odds of showing the mood fall with expressiveness: one value out of 0..1, then
                // one out of 0..4, then one out of 0..10. The mood itself is always stored, even
                // when nothing is sent.
                BotExpressiveType.Expressive -> random(0, 1) == 0
                BotExpressiveType.Average -> random(0, 4) == 2
                BotExpressiveType.NonExpressive -> random(0, 10) == 5
            }

            if (shouldSendMood) {
                if (Random.nextBoolean()) {
                    sendEmojiForBot(
                        bot = bot,
                        emoji = emoji.random(),
                        startTime = 2000,
                        endTime = 4000
                    )
                } else {
                    // Emoticon arrays are read by position: index 2 is the default, index 1 is for
                    // 8 or 9, and index 0 only for 10. Callers therefore list them as rarest, less
                    // common, most common.
                    sendEmoticonForBot(
                        bot = bot, emoticon = when (random(0, 10)) {
                            8, 9 -> emoticon[1]
                            10 -> emoticon[0]
                            else -> emoticon[2]
                        }, startTime = 2000, endTime = 4000
                    )
                }
            }
        }
    }

    /**
     * The count of chat messages sent by the device player is reset and the threshold raised to
     * 9..40 before the reply goes out. Both happen only when the bot can respond, so a bot that
     * can't reply leaves the count running.
     */
    private fun respondKeepQuietMessageForBot(bot: PlayerData) {
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot && canBotRespondToEvents(bot = bot)) {
            data.get(devicePlayer).totalTimesChatMessageSent = 0//re-assign message threshold & reset count
            keepQuietMessageThreshold = random(9, 40)
            sendChatForBot(
                bot = bot, message = arrayOf(
                    "Keep quiet",
                    "Keep quiet please",
                    "Keep calm",
                    "Calm please",
                    "Be quiet",
                    "Be calm please",
                    "Silent please",
                    "Keep silence",
                    "Be silence please",
                    "Shussh...",
                    "Stop disturbing",
                    "Stop sending",
                    "Stop please",
                    "No chat please",
                    "Stop it please",
                    "Stop it",
                    "Hey, stop it",
                    "Hi stop it",
                    "Ok enough",
                    "Enough please",
                    "Lets play game only",
                    "Quit chatting",
                    "Please stop chatting",
                    "No chat",
                    "Annoying",
                    "Stop talking",
                    "No talking",
                    "Irritating",
                    "Fed up.....",
                    "Silence...",
                    "Patience, child",
                    "Bug offf",
                    "Blocked",
                    "God damn",
                    "Keep it cool",
                    "Vexed",
                    "Thats it",
                    "Muted",
                    "Going to mute"
                ).random()
            )
        }
    }

    private fun respondDisconnectionMessageForBot(bot: PlayerData) {
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot && canBotRespondToEvents(bot = bot)) {
            sendChatForBot(
                bot = bot, message = arrayOf(
                    "Sorry",
                    "Got work",
                    "Leaving",
                    "Leavin, bye",
                    "Bye bye",
                    "Bye",
                    "All the best",
                    "Urgent, leaving",
                    "Sorry, leaving",
                    "I got poor connection",
                    "Bye",
                    "Bye bye",
                    "Bye guys",
                    "Cant play",
                    "You continue",
                    "You play, leaving",
                    "See you",
                    "Play later",
                    "C u",
                    "See ya"
                ).random()
            )

        }
    }

    /**
     * Option 2 (a chat greeting) is only in range for bot matches. Other modes pick from emoji and
     * emoticon alone. Nothing happens if no self bot is returned.
     */
    private fun respondToMatchStartForBot() {
        getRandomBotSelfPlayer()?.let { bot ->
            when (if (mode.isBotsMatch()) random(0, 2) else random(0, 1)) {
                0 -> sendEmojiForBot(
                    bot = bot,
                    emoji = arrayOf(
                        Emoji.Think,
                        Emoji.Cool,
                        Emoji.Quite,
                        Emoji.Laugh,
                        Emoji.Happy,
                        Emoji.Coin,
                        Emoji.Bomb,
                        Emoji.Punch,
                        Emoji.Victory,
                        Emoji.ThumbsUp,
                        Emoji.HandShake,
                        Emoji.Claps
                    ).random(),
                    startTime = 6000,
                    endTime = 10000
                )
                1 -> sendEmoticonForBot(
                    bot = bot, emoticon = arrayOf(
                        Emoticon.Angry,
                        Emoticon.Happy,
                        Emoticon.Bad,
                        Emoticon.Sad
                    ).random(), startTime = 6000, endTime = 10000
                )
                2 -> {
                    // A random bot of this device sends a greeting in chat, with local greetings for some countries
                    // The random player is selected dynamically based on getRandomBotSelfPlayer()

                    val messages = mutableListOf<String>().apply {
                        // "Hi" is added four times in all to make it the likeliest pick.
                        add("Hi")
                        add("Good day")
                        add("Greetings")
                        add("Hey")
                        add("Howdy")
                        add("Whats up")
                        add("Howdy do")
                        add("Hi ya")
                        add("Hai")
                        add("Yo")
                        add("All d best")
                        add("All the best")
                        add("Hi")
                        add("Hi")
                        add("Hi")
                        add("Welcome")
                        add("How u doin")
                        add("How you doing")
                        add("How r u")
                        add("Hi there")
                        add("Hai there")
                        add("Hey there")
                        add("Hi der")
                        add("Hai der")
                        add("Hey der")
                        add("Lets have fun..")
                        add("Hello, world")
                        add("Whats up guys")
                        add("Ahoy")
                        add("G'day")
                        add("Wassap")
                        add("Lets roll")
                        add("Howzit")

                        // Extra greetings are added only for the listed country ids. An id in
                        // several lists gets each greeting, which widens its pool.
                        if (bot.countryId in arrayOf(238, 197, 66, 4, 151, 231)) add("Marhabaan")
                        if (bot.countryId in arrayOf(78, 4, 151, 231)) add("Bonjour")
                        if (bot.countryId in arrayOf(104, 169, 151, 231)) add("Salam")
                        if (bot.countryId in arrayOf(104, 156)) add("Namaste")
                        if (bot.countryId in arrayOf(214, 11, 49, 144)) add("Holla")
                    }

                    val chosenMessage = messages.random()

                    // Short greetings (under 7 characters) go out in 4000..8000, longer ones in
                    // 8000..16000. Example: "Hi" is short, "Greetings" (9) is long.
                    if (chosenMessage.length < 7)
                        sendChatForBot(bot = bot, message = chosenMessage, startTime = 4000, endTime = 8000)
                    else
                        sendChatForBot(bot = bot, message = chosenMessage, startTime = 8000, endTime = 16000)
                }
            }
        }
    }

    /**
     * Much rarer than respondToPlayerForBot: one value out of 0..50, 0..100 or 0..250. It also
     * uses a later window, 6000..10000.
     */
    internal fun respondRandomForBot(bot: PlayerData) {
        if (isDeviceHostingOnlineMatch() && bot.isOnlinePlayingSelfBot) {

            val shouldSend = when (bot.botExpressiveType) {
                BotExpressiveType.Expressive -> random(0, 50) == 25
                BotExpressiveType.Average -> random(0, 100) == 50
                BotExpressiveType.NonExpressive -> random(0, 250) == 125
            }

            if (shouldSend) {
                if (Random.nextBoolean()) {
                    sendEmojiForBot(
                        bot = bot,
                        emoji = randomEmoji(),
                        startTime = 6000,
                        endTime = 10000
                    )
                } else {
                    sendEmoticonForBot(
                        bot = bot, emoticon = randomEmoticon(),
                        startTime = 6000, endTime = 10000
                    )
                }
            }

        }
    }

    /**
     * Every self bot rolls on its own, so several bots may answer the same event. Replies use the
     * short 2000..4000 window.
     */
    internal fun respondToPlayerForBot() {
        if (isDeviceHostingOnlineMatch()) {
            data.players.forEach { bot ->
                if (bot.isOnlinePlayingSelfBot) {

                    val shouldSend = when (bot.botExpressiveType) {
                        BotExpressiveType.Expressive -> random(0, 6) == 3
                        BotExpressiveType.Average -> random(0, 20) == 10
                        BotExpressiveType.NonExpressive -> random(0, 40) == 20
                    }

                    if (shouldSend) {
                        if (Random.nextBoolean()) {
                            sendEmojiForBot(
                                bot = bot,
                                emoji = randomEmoji(),
                                startTime = 2000,
                                endTime = 4000
                            )
                        } else {
                            sendEmoticonForBot(
                                bot = bot, emoticon = randomEmoticon(),
                                startTime = 2000, endTime = 4000
                            )
                        }
                    }

                }
            }
        }
    }

    private fun randomEmoji(): Emoji {
        return arrayOf(
            Emoji.Think,
            Emoji.Cool,
            Emoji.Cry,
            Emoji.Fury,
            Emoji.Quite,
            Emoji.Angry,
            Emoji.Laugh,
            Emoji.Sad,
            Emoji.Happy,
            Emoji.Coin,
            Emoji.Bomb,
            Emoji.Punch,
            Emoji.CrossFingers,
            Emoji.Victory,
            Emoji.ThumbsUp,
            Emoji.HandShake,
            Emoji.Claps,
            Emoji.ByeBye
        ).random()
    }

    enum class Status {
        Lounge, Started, Over;

        /**
         * Only Started counts as playing. Lounge and Over do not.
         */
        fun isPlaying() = this == Started
    }

    enum class Mode {
        Private, Public, Bots;

        fun isBotsMatch() = this == Bots
        fun isPublicMatch() = this == Public
        fun isPrivateMatch() = this == Private
    }

}
