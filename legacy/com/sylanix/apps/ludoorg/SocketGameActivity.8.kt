package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.MessageDialog
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameDataShortListener
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import org.json.JSONObject

class SocketGameActivity: GameActivity(), SocketListener {

	private var opponentObjectId: String? = null
	private var opponentCountryId: Int = 0
	private var isTopPlayerMatch: Boolean = false
	private var isNewPlayerMatch: Boolean = false
	private var isFetchingCache: Boolean = false
	private var loungePlayers: MutableList<LoungePlayer> = mutableListOf()

	internal var type: PublicMatchType = PublicMatchType.Type3
	internal var totalPlayersRequired: Int = 0

	internal lateinit var match: Match
	internal var status: Status = Status.PlayersJoining

	internal var manager: SocketManager? = null
	private lateinit var matchSyncDialog: MessageDialog
	private val inboundQueue = linkedMapOf<Int, Message>()
	private val outboundQueue = linkedMapOf<Int, Message>()
	private var syncMessageId: Int = 0
	internal var hostPlayer: CoinType = CoinType.Green
	private var counterNotUpdatingUI = false
	private var presetKickerTime = 0
	private lateinit var shortListener: GameDataShortListener

	enum class Match {
		Offline, Public, Private, Bots;

		val isOffline get() = this == Offline
		val isOnline get() = !isOffline
		val isBots get() = this == Bots
	}

	enum class Status {
		PlayersJoining, GameRunning, NetworkConnecting, MatchSyncing, GameOver;

		val isSyncing get() = this == MatchSyncing
		val isLounge get() = this == PlayersJoining
		val isReconnecting get() = this == NetworkConnecting
		val isStarted get() = this == GameRunning
		val isOver get() = this == GameOver
	}

	private fun switchHost(color: CoinType?, publish: Boolean) {
		if(color != null) {
			switchHostUpdateHost(this, publish, color)
			return
		}
		//hand the host over to the next online physical player still playing, in turn order
		when (hostPlayer) {
			CoinType.Green -> arrayOf(CoinType.Red, CoinType.Blue, CoinType.Yellow)
			CoinType.Red -> arrayOf(CoinType.Blue, CoinType.Yellow, CoinType.Green)
			CoinType.Blue -> arrayOf(CoinType.Yellow, CoinType.Green, CoinType.Red)
			CoinType.Yellow -> arrayOf(CoinType.Green, CoinType.Red, CoinType.Blue)
		}.forEach { type ->
			val data = data[type]
			if(data.isPlayingOnline && data.isPhysicalPlayer) {
				if(data.onlineStatus == OnlinePlayerStatus.Playing) {
					switchHostUpdateHost(this, publish, type)
					return
				}
			}
		}
	}

	private fun switchBotsToSelfDevice() {
		data.players.forEach { player ->
			if(player.isPlayingOnline && player.onlineType.isBotPlayer) {
				player.setOnlineStatus(true, isHosting(), player.onlineStatus)
			}
		}
	}

	private fun drop(player: PlayerData) {
		log("Dropping player ${player.name} with id: ${player.id}..")
		//check game situation
		if(player.onlineStatus != OnlinePlayerStatus.Won && status.isStarted) {
			//credit the self player for the dropped opponent
			selfPlayerScored(1)
		}

		//Online chat update
		updateOnlineChatMessage(player, false, "DISCONNECTED..")
		// The status is set before the manager and data are told, so later steps see the player as
		// disconnected.
		player.onlineStatus = OnlinePlayerStatus.Disconnected

		//remove from list of subscribers
		manager?.playerDropped(player.id)

		//stop counter if on current player
		if(cPlayer == player) {
			stopCounter()
			//hide choice indicators of current coins
			screen?.hideCoinIndicators()
		}

		//update on data
		data.playerDropped(player.color)

		//update screen
		screen?.playerDisconnected(player)
	}

	private fun pushPendingMessages() {
		// Messages are resent in insertion order, and publish results are ignored.
		outboundQueue.keys.forEach { inboundId ->
			val message = outboundQueue[inboundId] ?: return@forEach
			manager?.publish(message) { }
		}
	}

	private fun pullPendingMessages(messageId: Int, refreshScreen: Boolean = false,
	                                cancelDialog: Boolean = true) {
		// Only one cache fetch runs at a time. Both queues are cleared first, so anything still
		// unsent is dropped before the cached messages arrive.
		if(isFetchingCache) return
		inboundQueue.clear()
		outboundQueue.clear()
		isFetchingCache = true
		manager?.fetchCacheMessages(messageId) { arr, timeStamp ->
			isFetchingCache = false
			if(cancelDialog) {
				matchSyncDialog.dismiss()
			}
			if(arr != null) {
				val length = arr.length()
				for(i in 0 until length) {
					val obj = arr.getJSONObject(i)
					val message = Message.parseJSON(obj)
					if(message != null) {
						inboundQueue[message.id] = message
					}
				}
				// An empty cache leaves the status and the pending flow unchanged, and only the
				// dialog is dismissed.
				if(inboundQueue.isEmpty()) return@fetchCacheMessages
				status = Status.GameRunning
				matchSyncDialog.dismiss()
				log("Cache message found, status set to Game Running and Sync Dialog dismissed..")
				if(refreshScreen) {
					// With refreshScreen set, only the highest message id is applied as a full
					// sync. Otherwise every cached message goes through the inbound queue.
					val messageId = inboundQueue.keys.maxOrNull() ?: return@fetchCacheMessages
					val message = inboundQueue[messageId] ?: return@fetchCacheMessages
					syncMatch(message, timeStamp)
				} else {
					executeInboundQueue()
				}
			} else {
				// A null array means the fetch failed, not that nothing is cached.
				gameServerProblem()
			}
		}
	}

	fun syncMatch(message: Message, syncInterval: Int) {
		runOnUiThread {
			if(!message.isSync) return@runOnUiThread
			log("Syncing to latest message..")
			log(message.toString())

			syncMessageId = message.id
			data.currentAction = message.action
			currentSyncAction = message.action
			// Only a RollDice message carries a fresh roll. Other actions restore the previous
			// roll.
			diceResult = if(message.action == Action.RollDice) message.diceResult else
				message.lastDiceResult
			// A missing turn keeps the local turn.
			data.whoIsTurn = message.whosTurn ?: data.whoIsTurn
			if(message.action == Action.ChooseCoin || message.action == Action.RetireCoin) {
				data.lastCoinPosition = message.lastCoinPosition
			}
			//restoring positions
			CoinType.values().forEachIndexed { index, type ->
				data[type].also { playerData ->
					for (i in 0..3) {
						// The positions rows follow CoinType.values() order, so index n must be
						// the nth colour, with four coins per row.
						playerData[i].position = message.positions[index][i]
					}
				}
			}
			var hasSelfDropped = false
			//update lives
			message.lives.forEachIndexed { index, lives ->
				if(lives > -1) {
					CoinType.of(index)?.also { type ->
						data[type].also { player ->
							player.totalLivesLeft = lives
							screen?.setPlayerLives(player, lives)
						}
					}
				} else {
					CoinType.of(index)?.also { type ->
						if(type == devicePlayer) {
							hasSelfDropped = true
						}
						// A negative lives entry marks that colour as dropped; the self colour is
						// only flagged here, and the exit handling below runs after the whole
						// message is applied.
						drop(data[type])
					}
				}
			}
			//populate won status
			data.players.forEach { player ->
				if(player.hasWon) {
					screen?.playerWon(player)
				}
			}
			//assign host from message
			message.hostPlayer?.also { messageHost ->
				if(hostPlayer != messageHost) {
					switchHost(messageHost, false)
				}
			}

			presetKickerTime = syncInterval
			counterNotUpdatingUI = false
			screen?.refresh(diceResult)
			if(hasSelfDropped) {
				if(match == Match.Private) {
					// The exit event uses the self id before cancelGame, and the inbound queue is
					// cleared so no cached move replays into the offline offer.
					manager?.publishMatchExitEvent(data[devicePlayer].id)
					cancelGame()
					inboundQueue.clear()
					askForOfflineMatch(
						title = "Can't Connect",
						message = "Sorry, we are not able to join the match. Would you like to play the same match with Android?"
					)
					return@runOnUiThread
				} else {
					//continue the match on this device against bots
					selfDisconnectSocket()
					// Public and bot matches carry on locally: the socket is closed and this
					// device hosts every remaining physical opponent as a self-run bot.
					match = Match.Bots
					status = Status.GameRunning
					hostPlayer = devicePlayer
					getConnectedOpponents().forEach { player ->
						if(player.isPhysicalPlayer && player.isPlayingOnline) {
							player.onlineType = OnlinePlayerType.BotSelf
							player.botTotalTimesDiceRolled = 5
						}
					}
					message.publish = false
					message.refresh = true
					execute(message)
				}
			} else {
				message.publish = false
				message.refresh = true
				execute(message)
				manager?.publishMatchSyncedEvent()
			}
		}
	}

	private fun run(message: Message? = null, onScreen: Boolean = false) {
		shortListener.result = message?.diceResult ?: random(1, 6)
		if(onScreen) {
			screen?.refresh(shortListener.result)
		}
		when(currentSyncAction) {
			Action.RollDice -> {
				diceResult = message?.diceResult ?: random(1, 6)
				// A null listener is passed when the screen drives the action.
				this.data.diceRolled(diceResult, if(onScreen) null else shortListener)
			}
			Action.ChooseCoin -> {
				val actionCoin = if(message != null) {
					cPlayer.getCoin(message.coinPosition)
				} else {
					this.data.getPossibleCoin(coinChoices, diceResult)
				}
				// With no coin to move, the step ends before the indicators are hidden.
				actionCoin ?: return
				screen?.hideCoinIndicators()
				this.data.coinChosen(actionCoin.index, diceResult, if(onScreen) null else shortListener)
			}
			Action.RetireCoin -> {
				val coinList = coinChoices ?: return
				this.data.coinRetired(
					hasRetired = if(message != null) message.hasRetired else true,
					diceResult = diceResult, coins = coinList,
					listener = if(onScreen) null else shortListener
				)
			}
			else -> {}
		}
	}

	private fun dropRandomBotOpponent(): Unit? {
		// Takes the first connected self-run bot, or returns null when there is none.
		return getConnectedOpponents().firstOrNull { player ->
			player.isOnlinePlayingSelfBot
		}?.let { opponent ->
			opponentDropped(opponent)
		}
	}

	fun askForOfflineMatch(title: String, message: String) {
		runOnUiThread {
			cancelGame()
			super.askForOfflineMatch(title, message, {
				match = Match.Offline
			}, {
				finish()
			})
		}
	}

	private fun prepareBotsMatchRequest(): JSONObject {
		val data = JSONObject()
		data.put("mdb_id", DOPlayer.mdbId)
		// The count excludes the self player.
		data.put("opponent_count", totalPlayersRequired - 1)
		// Filter precedence runs top players, then new players, then a country, then a specific
		// opponent id, then anyone.
		if (isTopPlayerMatch) {
			data.put("country", -1)
			data.put("total_wins", -1)
			data.put("wins_above", 300)
			data.put("type", 3)
		} else if (isNewPlayerMatch) {
			data.put("country", -1)
			data.put("total_wins", 0)
			data.put("wins_above", -1)
		} else {
			if (opponentCountryId > -1) {
				data.put("country", opponentCountryId)
				data.put("total_wins", -1)
				data.put("wins_above", -1)
				data.put("type", 3)
			} else if (!opponentObjectId.isNullOrBlank()) {
				data.put("opponent_id", opponentObjectId)
			} else {
				data.put("country", -1)
				data.put("total_wins", -1)
				data.put("wins_above", -1)
				data.put("type", 3)
			}
		}
		return data
	}

	private fun getNewBotPlayer(players: List<JSONObject>): JSONObject? {
		players.forEach { json ->
			if(loungePlayers.none { lp -> lp.id == json.getString("mdb_id") }) {
				return json
			}
		}
		return null
	}

	private fun updateGameData() {
		if(loungePlayers.size == 0) return
		//updating self
		updateGameDataSet(this, 0, CoinType.Green)
		when(loungePlayers.size) {
			2 -> {
				updateGameDataSet(this, 1, CoinType.Blue)
			}
			3 -> {
				updateGameDataSet(this,1, CoinType.Red)
				updateGameDataSet(this, 2, CoinType.Blue)
			}
			4 -> {
				updateGameDataSet(this,1, CoinType.Red)
				updateGameDataSet(this,2, CoinType.Blue)
				updateGameDataSet(this,3, CoinType.Yellow)
			}
		}
		loungePlayers.clear()
	}
}
