package com.sylanix.apps.ludoorg;
import android.util.SparseArray;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.math.MathUtils;
import com.sylanix.apps.ludoorg.util.PusherManager;
import com.sylanix.apps.ludoorg.util.PusherManagerListener;
import com.sylanix.apps.ludoorg.view.IChatPopup;
import com.sylanix.apps.ludoorg.view.IEmojiPopup;
import com.sylanix.apps.ludoorg.view.ILoungePopup;
import com.sylanix.games.ludo.main.actors.GameEmoticon;
import com.sylanix.games.ludo.main.data.GameData;
import com.sylanix.games.ludo.main.utils.IGameListener;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class PusherActivity extends AndroidApplication implements IGameListener, PusherManagerListener, ILoungePopup,
		IChatPopup, IEmojiPopup {

	/**
	 * Speaker for respondDisconnectionMessageForBot, which reads this field without checking it
	 * for null.
	 */
	private MatchPlayer autoDropBotPlayer;
	/**
	 * Starting bar of 3 to 8 for the self player's chat count. After a bot first tells the player
	 * to keep quiet, it is raised to 9 to 40, so later rebukes take longer to come.
	 */
	private int keepQuietMessageThreshold = MathUtils.random(3, 8);

	private MatchPlayer selfMatchPlayer;

	private PusherManager pusherManager;

	private int roomNo;

	private MatchMode matchMode;

	/**
	 * Raised before each message published outside BOTS mode, so the first message carries id 1. A
	 * failed JSON build still uses up its id.
	 */
	private int syncMessageId = 0;
	/**
	 * Keyed by the syncMessageId of each message. It holds the same JSONObject instance that was
	 * published.
	 */
	private SparseArray<JSONObject> outboundMessageQueue;

	private boolean timedOut = false;

	private float heightRatio;

	private float widthRatio;

	private List<MatchPlayer> matchPlayers;

	private void respondReachingHomeForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Super");
			messages.add("Lovely");
			messages.add("Happy");
			messages.add("Gonna win");
			messages.add("Lets see who wins");
			messages.add("Got one finally");
			messages.add("Come on");
			messages.add("Wow");
			messages.add("Keep up");
			messages.add("Game starts now");
			messages.add("Three to go");
			messages.add("Three more");
			messages.add("Fortunate");
			messages.add("All is well");
			messages.add("Do your best");
			messages.add("Triumph");
			messages.add("Seize the day");
			messages.add("Cant stop now");
			messages.add("sweep");
			messages.add("Karma");
			messages.add("Against all odds");
			messages.add("Glad");
			messages.add("Bull's eye");
			messages.add("Somebody stop me");
			messages.add("Blessed");
			messages.add("Splendid");
			messages.add("Safe and sound");
			messages.add("That just happened");
			messages.add("Whoopee");
			messages.add("Hallelujah");
			messages.add("Yippee");
			messages.add("Hooray");
			messages.add("Home sweet home");

			// MathUtils.random(int, int) includes both ends, hence size() - 1. With 33 messages
			// the index is 0 to 32.
			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	private void respondCuttingOpponentForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Ha ha");
			messages.add("Sorry");
			messages.add("No other way");
			messages.add("Forgive me");
			messages.add("No worry");
			messages.add("Just game");
			messages.add("Dont mind");
			messages.add("Please dont mistake");
			messages.add("No choice, sorry");
			messages.add("Need to win, sorry");
			messages.add("You can come back");
			messages.add("You will win");
			messages.add("Sorry, ur good");
			messages.add("You will loose");
			messages.add("Cut me");
			messages.add("Mistake, sorry");
			messages.add("Will not do, sorry");
			messages.add("Play well");
			messages.add("You'll loose");
			messages.add("You'll win");
			messages.add("Keep up");
			messages.add("Try again");
			messages.add("Victory is inevitable");
			messages.add("Lol");
			messages.add("You had time");
			messages.add("Woo hoo!");
			messages.add("Circumstances");
			messages.add("Forget about it");
			messages.add("Slayed");
			messages.add("Keep trying");
			messages.add("RIP");
			messages.add("Never give up");
			messages.add("Happy trails");
			messages.add("Chopped");
			messages.add("Wasted");
			messages.add("Hard luck");
			messages.add("Bad luck");
			messages.add("Never mind");
			messages.add("YOLO");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	private void respondOpponentCuttingForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Bad");
			messages.add("Bad move");
			messages.add("I’m sad");
			messages.add("Please dont do again");
			messages.add("Will cut you");
			messages.add("Wrong");
			messages.add("Wrong move");
			messages.add("You bad");
			messages.add("You wrong");
			messages.add("Dont do");
			messages.add("Please dont");
			messages.add("You will pay for this");
			messages.add("Ur bad");
			messages.add("You r bad");
			messages.add("Why you cut me");
			messages.add("Why me");
			messages.add("I’m not bad player");
			messages.add("Will revenge");
			messages.add("Lucky!");
			messages.add("Beginners luck");
			messages.add("Seriously");
			messages.add("I'll avenge");
			messages.add("You lose");
			messages.add("For real");
			messages.add("Miracle happens");
			messages.add("Be prepared");
			messages.add("BRB");
			messages.add("Cruel");
			messages.add("B4N");
			messages.add("Why so serious");
			messages.add("Be right back");
			messages.add("Bye for now");
			messages.add("I'll be back");
			messages.add("You asked for it");
			messages.add("I'll even the score");
			messages.add("You'll regret this");
			messages.add("I'll retaliate");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	private void respondOpponentNotCuttingForBot(MatchPlayer player) {
		if (canBotRespondToEvents(player)) {
			List<String> messages = new ArrayList<String>();

			messages.add("Good");
			messages.add("Good move");
			messages.add("I’m happy thanks");
			messages.add("Thanks");
			messages.add("Will not cut you");
			messages.add("Right, thanks");
			messages.add("Right move");
			messages.add("You good");
			messages.add("You right");
			messages.add("I will not do");
			messages.add("I wont");
			messages.add("Thanks for this");
			messages.add("Ur good");
			messages.add("You r lovely");
			messages.add("Why you not cut me");
			messages.add("Nice");
			messages.add("I’m also good");
			messages.add("Thanks buddy");
			messages.add("You're the best");
			messages.add("I'm humbled");
			messages.add("I'm greatful");
			messages.add("You're great");
			messages.add("Thats sweet");
			messages.add("GR8");
			messages.add("Tender hearted");
			messages.add("Glad");
			messages.add("Divine");
			messages.add("Great");
			messages.add("Blessed");
			messages.add("I'm touched");
			messages.add("Got your back");
			messages.add("TYVM");
			messages.add("WOW");
			messages.add("I'm pleased");
			messages.add("Impressed");
			messages.add("I'm Impressed");
			messages.add("Wow, you");
			messages.add("You're a saviour");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(player, chatMessage);
		}
	}

	// Only expressive, playing self bots react, and then only about one time in four
	private boolean canBotRespondToEvents(MatchPlayer player) {
		// The null check comes before any field read, so a null player just gives false. The dice
		// roll runs first and is drawn even when the player does not qualify.
		return MathUtils.random(0, 3) == 2
				&& player != null
				&& player.type == MatchPlayerType.BOT_SELF
				&& player.status == MatchPlayerStatus.PLAYING
				&& player.botExpressiveType == BotExpressiveType.EXPRESSIVE;
	}

	private void respondKeepQuietMessageForBot() {
		MatchPlayer botRespondPlayer = getRandomBotSelfPlayer();

		if (botRespondPlayer != null) {
			// The counter and the bar are reset only when a bot self player exists. Otherwise the
			// count keeps growing and this check can fire again.
			selfMatchPlayer.totalTimesChatMessageSent = 0;
			keepQuietMessageThreshold = MathUtils.random(9, 40);

			List<String> messages = new ArrayList<String>();
			messages.add("Keep quiet");
			messages.add("Keep quiet please");
			messages.add("Keep calm");
			messages.add("Calm please");
			messages.add("Be quiet");
			messages.add("Be calm please");
			messages.add("Silent please");
			messages.add("Keep silence");
			messages.add("Be silence please");
			messages.add("Shussh...");
			messages.add("Stop disturbing");
			messages.add("Stop sending");
			messages.add("Stop please");
			messages.add("No chat please");
			messages.add("Stop it please");
			messages.add("Stop it");
			messages.add("Hey, stop it");
			messages.add("Hi stop it");
			messages.add("Ok enough");
			messages.add("Enough please");
			messages.add("Lets play game only");
			messages.add("Quit chatting");
			messages.add("Please stop chatting");
			messages.add("No chat");
			messages.add("Annoying");
			messages.add("Stop talking");
			messages.add("No talking");
			messages.add("Irritating");
			messages.add("Fed up.....");
			messages.add("Silence...");
			messages.add("Patience, child");
			messages.add("Bug offf");
			messages.add("Blocked");
			messages.add("God damn");
			messages.add("Keep it cool");
			messages.add("Vexed");
			messages.add("Thats it");
			messages.add("Muted");
			messages.add("Going to mute");

			String chatMessage = messages.get(MathUtils.random(0,
					messages.size() - 1));
			sendChatForBot(botRespondPlayer, chatMessage);
		}
	}

	/**
	 * "Bye" and "Bye bye" each appear twice, so each is twice as likely as any other line.
	 */
	private void respondDisconnectionMessageForBot() {

		List<String> messages = new ArrayList<String>();
		messages.add("Sorry");
		messages.add("Got work");
		messages.add("Leaving");
		messages.add("Leavin, bye");
		messages.add("Bye bye");
		messages.add("Bye");
		messages.add("All the best");
		messages.add("Urgent, leaving");
		messages.add("Sorry, leaving");
		messages.add("I got poor connection");
		messages.add("Bye");
		messages.add("Bye bye");
		messages.add("Bye guys");
		messages.add("Cant play");
		messages.add("You continue");
		messages.add("You play, leaving");
		messages.add("See you");
		messages.add("Play later");
		messages.add("C u");
		messages.add("See ya");

		String chatMessage = messages
				.get(MathUtils.random(0, messages.size() - 1));
		sendChatForBot(autoDropBotPlayer, chatMessage);
	}

	private void respondToMatchStartForBot() {
		MatchPlayer botPlayer = getRandomBotSelfPlayer();

		if (botPlayer != null) {

			int event;

			// Only BOTS mode can reach the chat greeting (event 2). Other modes only send an emoji
			// or an emoticon.
			if (matchMode == MatchMode.BOTS)
				event = MathUtils.random(0, 2);
			else
				event = MathUtils.random(0, 1);

			if (event == 0) {
				GameData.Emoji[] emojis = { GameData.Emoji.THINK,
						GameData.Emoji.COOL, GameData.Emoji.QUITE,
						GameData.Emoji.LAUGH, GameData.Emoji.HAPPY,
						GameData.Emoji.COIN, GameData.Emoji.BOMB,
						GameData.Emoji.PUNCH, GameData.Emoji.VICTORY,
						GameData.Emoji.THUMBS_UP, GameData.Emoji.HAND_SHAKE,
						GameData.Emoji.CLAPS, };

				GameData.Emoji emoji = emojis[MathUtils.random(0,
						emojis.length - 1)];
				// The emoji and emoticon openers both wait 6 to 10 seconds.
				sendEmojiForBot(botPlayer, emoji, 6000, 10000);
			} else if (event == 1) {
				GameEmoticon.Emotion[] emoticons = { GameEmoticon.Emotion.HAPPY,
						GameEmoticon.Emotion.ANGRY, GameEmoticon.Emotion.BAD };

				GameEmoticon.Emotion emoticon = emoticons[MathUtils.random(0,
						emoticons.length - 1)];
				sendEmoticonForBot(botPlayer, emoticon, 6000, 10000);
			} else {

				List<String> messages = new ArrayList<String>();
				messages.add("Hi");
				messages.add("Good day");
				messages.add("Greetings");
				messages.add("Hey");
				messages.add("Howdy");
				messages.add("Whats up");
				messages.add("Howdy do");
				messages.add("Hi ya");
				messages.add("Hai");
				messages.add("Yo");
				messages.add("All d best");
				messages.add("All the best");
				// "Hi" appears four times in all, so in the base list of 33 it comes up about one
				// time in eight.
				messages.add("Hi");
				messages.add("Hi");
				messages.add("Hi");
				messages.add("Welcome");
				messages.add("How u doin");
				messages.add("How you doing");
				messages.add("How r u");
				messages.add("Hi there");
				messages.add("Hai there");
				messages.add("Hey there");
				messages.add("Hi der");
				messages.add("Hai der");
				messages.add("Hey der");
				messages.add("Lets have fun..");
				messages.add("Hello, world");
				messages.add("Whats up guys");
				messages.add("Ahoy");
				messages.add("G'day");
				messages.add("Wassap");
				messages.add("Lets roll");
				messages.add("Howzit");

				// The numbered country values only add greetings to the pool. A country found in
				// several lists, such as 4, 151 or 231, gets several extra greetings, which
				// dilutes the shared ones.
				if (botPlayer.country == 238 || botPlayer.country == 197
						|| botPlayer.country == 66 || botPlayer.country == 4
						|| botPlayer.country == 151 || botPlayer.country == 231)
					messages.add("Marhabaan");

				if (botPlayer.country == 78 || botPlayer.country == 4
						|| botPlayer.country == 151 || botPlayer.country == 231)
					messages.add("Bonjour");

				if (botPlayer.country == 104 || botPlayer.country == 169
						|| botPlayer.country == 151 || botPlayer.country == 231)
					messages.add("Salam");

				if (botPlayer.country == 104 || botPlayer.country == 156)
					messages.add("Namaste");

				if (botPlayer.country == 214 || botPlayer.country == 11
						|| botPlayer.country == 49 || botPlayer.country == 144)
					messages.add("Holla");

				String chatMessage = messages.get(MathUtils.random(0,
						messages.size() - 1));

				// Messages under 7 characters go out after 4 to 8 seconds. Longer ones wait 8 to
				// 16 seconds.
				if (chatMessage.length() < 7)
					sendChatForBot(botPlayer, chatMessage, 4000, 8000);
				else
					sendChatForBot(botPlayer, chatMessage, 8000, 16000);
			}
		}
	}

	private void respondRandomForBot(MatchPlayer botPlayer) {
		boolean botEventTriggered = false;

		if (botPlayer.type == MatchPlayerType.BOT_SELF
				&& botPlayer.status == MatchPlayerStatus.PLAYING) {
			// There is no default branch, so any other expressive type never fires here.
			switch (botPlayer.botExpressiveType) {
			case EXPRESSIVE:
				// Both ends are included, so the odds are 1 in 51 for EXPRESSIVE, 1 in 101 for
				// AVERAGE and 1 in 251 for NON_EXPRESSIVE.
				if (MathUtils.random(0, 50) == 25)
					botEventTriggered = true;

				break;

			case AVERAGE:
				if (MathUtils.random(0, 100) == 50)
					botEventTriggered = true;

				break;

			case NON_EXPRESSIVE:
				if (MathUtils.random(0, 250) == 125)
					botEventTriggered = true;

				break;
			}
		}

		if (botEventTriggered) {
			if (MathUtils.randomBoolean()) {
				GameData.Emoji[] emojis = { GameData.Emoji.THINK,
						GameData.Emoji.COOL, GameData.Emoji.CRY,
						GameData.Emoji.FURY, GameData.Emoji.QUITE,
						GameData.Emoji.ANGRY, GameData.Emoji.LAUGH,
						GameData.Emoji.SAD, GameData.Emoji.HAPPY,
						GameData.Emoji.COIN, GameData.Emoji.BOMB,
						GameData.Emoji.PUNCH, GameData.Emoji.CROSS_FINGERS,
						GameData.Emoji.VICTORY, GameData.Emoji.THUMBS_UP,
						GameData.Emoji.HAND_SHAKE, GameData.Emoji.CLAPS,
						GameData.Emoji.BYE_BYE, };

				GameData.Emoji emoji = emojis[MathUtils.random(0,
						emojis.length - 1)];
				sendEmojiForBot(botPlayer, emoji, 6000, 10000);
			} else {
				GameEmoticon.Emotion[] emoticons = { GameEmoticon.Emotion.HAPPY,
						GameEmoticon.Emotion.ANGRY, GameEmoticon.Emotion.BAD,
						GameEmoticon.Emotion.NORMAL, GameEmoticon.Emotion.SAD };

				GameEmoticon.Emotion emoticon = emoticons[MathUtils.random(0,
						emoticons.length - 1)];
				sendEmoticonForBot(botPlayer, emoticon, 6000, 10000);
			}
		}
	}

	private void respondToPlayerForBot() {
		boolean botEventTriggered = false;
		MatchPlayer botPlayer = null;

		// Each playing bot self player rolls in list order: 1 in 7 if EXPRESSIVE, 1 in 21 if
		// AVERAGE, 1 in 41 if NON_EXPRESSIVE. The first one to hit is the only one that reacts, so
		// earlier players in matchPlayers get the first chance.
		for (MatchPlayer player : matchPlayers) {
			if (player.status == MatchPlayerStatus.PLAYING
					&& player.type == MatchPlayerType.BOT_SELF) {
				switch (player.botExpressiveType) {
				case EXPRESSIVE:
					if (MathUtils.random(0, 6) == 3) {
						botEventTriggered = true;
						botPlayer = player;
					}
					break;

				case AVERAGE:
					if (MathUtils.random(0, 20) == 10) {
						botEventTriggered = true;
						botPlayer = player;
					}
					break;

				case NON_EXPRESSIVE:
					if (MathUtils.random(0, 40) == 20) {
						botEventTriggered = true;
						botPlayer = player;
					}
					break;
				}
			}

			// Stop at the first hit so at most one bot reacts each time this runs.
			if (botEventTriggered)
				break;
		}

		if (botEventTriggered) {
			if (botPlayer != null) {

				if (MathUtils.randomBoolean()) {
					GameData.Emoji[] emojis = { GameData.Emoji.THINK,
							GameData.Emoji.COOL, GameData.Emoji.CRY,
							GameData.Emoji.FURY, GameData.Emoji.QUITE,
							GameData.Emoji.ANGRY, GameData.Emoji.LAUGH,
							GameData.Emoji.SAD, GameData.Emoji.HAPPY,
							GameData.Emoji.COIN, GameData.Emoji.BOMB,
							GameData.Emoji.PUNCH, GameData.Emoji.CROSS_FINGERS,
							GameData.Emoji.VICTORY, GameData.Emoji.THUMBS_UP,
							GameData.Emoji.HAND_SHAKE, GameData.Emoji.CLAPS,
							GameData.Emoji.BYE_BYE, };

					GameData.Emoji emoji = emojis[MathUtils.random(0,
							emojis.length - 1)];
					sendEmojiForBot(botPlayer, emoji);
				} else {
					GameEmoticon.Emotion[] emoticons = {
							GameEmoticon.Emotion.HAPPY,
							GameEmoticon.Emotion.ANGRY, GameEmoticon.Emotion.BAD,
							GameEmoticon.Emotion.NORMAL,
							GameEmoticon.Emotion.SAD };

					GameEmoticon.Emotion emoticon = emoticons[MathUtils.random(
							0, emoticons.length - 1)];
					sendEmoticonForBot(botPlayer, emoticon);
				}
			}
		}
	}

	/**
	 * Sends right away. The overload below adds the random delay.
	 */
	private void sendHttpEvent(final int ackMessageId, final int botEventId,
			final JSONObject jsonObject) {

		pusherManager.sendBotsEvents(ackMessageId, botEventId, jsonObject);
	}

	// Sends the bot event after a random delay between the given bounds (ms)
	private void sendHttpEvent(final int ackMessageId, final int botEventId,
			final int startTimeMillis, final int endTimeMillis,
			final JSONObject jsonObject) {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendHttpEvent(ackMessageId, botEventId, jsonObject);
			}
		}, MathUtils.random(startTimeMillis, endTimeMillis));
	}

	private void publishDiceThrow(final int diceResult,
			final float touchStartX, final float touchStartY,
			final float touchEndX, final float touchEndY) {
		// syncMessageId, outboundMessageQueue and timedOut are changed only inside this UI-thread
		// Runnable. This keeps the increments in order with publishCoinSelection, which does the
		// same.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (matchMode == MatchMode.BOTS) {
					// In BOTS mode only the fixed ids 6 and 14 are sent, with no payload. No sync
					// id is used and nothing is queued.
					sendHttpEvent(6, 14, null);
				} else {
					syncMessageId++;

					try {
						JSONObject dtJson = new JSONObject();
						dtJson.put("messageId", syncMessageId);
						dtJson.put("room", roomNo);
						dtJson.put("diceResult", diceResult);
						// Touch points are multiplied by widthRatio and heightRatio before
						// sending, so the message carries scaled coordinates, not raw screen ones.
						dtJson.put("startPointX", touchStartX * widthRatio);
						dtJson.put("startPointY", touchStartY * heightRatio);
						dtJson.put("endPointX", touchEndX * widthRatio);
						dtJson.put("endPointY", touchEndY * heightRatio);

						// Runs before queuing and publishing. The same object is used for both, so
						// anything it adds is in the queued copy too.
						prepareOutgoingJSONMessage(dtJson);

						// Queued under its id before publishing, so the entry exists by the time
						// publishDiceThrownEvent is called.
						outboundMessageQueue.put(syncMessageId, dtJson);
						pusherManager.publishDiceThrownEvent(1, roomNo,
								dtJson);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}

				// Cleared in both modes, whether or not anything was queued.
				timedOut = false;
			}
		});
	}

	private void publishCoinSelection(final int coinIndex) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (matchMode == MatchMode.BOTS) {
					// In BOTS mode only the fixed ids 7 and 15 are sent, with no payload, as with
					// the dice throw.
					sendHttpEvent(7, 15, null);
				} else {
					syncMessageId++;

					try {
						JSONObject csJson = new JSONObject();
						csJson.put("messageId", syncMessageId);
						csJson.put("room", roomNo);
						csJson.put("position", coinIndex);

						prepareOutgoingJSONMessage(csJson);

						// Same rule as the dice throw: put the message in the queue under its id,
						// then publish it.
						outboundMessageQueue.put(syncMessageId, csJson);
						pusherManager.publishCoinSelectEvent(2, roomNo,
								csJson);
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
				timedOut = false;
			}
		});
	}

	private enum MatchMode {
		PRIVATE, PUBLIC, BOTS;
	}

	private enum MatchPlayerType {
		PLAYER_SELF, PLAYER_OPPONENT, BOT_SELF, BOT_OPPONENT;
	}

	private enum MatchPlayerStatus {
		PLAYING, CONNECTING, AUTO, DISCONNECTED, WON;
	}

	private enum BotExpressiveType {
		EXPRESSIVE, NON_EXPRESSIVE, AVERAGE;
	}
}
