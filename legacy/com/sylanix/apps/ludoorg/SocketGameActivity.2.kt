package com.sylanix.apps.ludoorg

import android.content.Intent
import com.sylanix.apps.ludoorg.data.DOPlayer
import com.sylanix.apps.ludoorg.data.LoungePlayer
import com.sylanix.apps.ludoorg.data.Message
import com.sylanix.apps.ludoorg.dialog.LoungeDialog
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.PlayerData
import com.sylanix.apps.ludoorg.util.HTTPManager
import com.sylanix.apps.ludoorg.util.SocketListener
import com.sylanix.apps.ludoorg.util.SocketManager
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

// Lounge setup, the room join flows for private, public and bot matches, the
// handling of joined players, and the timed start of a public match.
// Members used here that are declared elsewhere in this class:
//
//   private fun getRoomerURL(): String
//   fun getConnectedOpponents(): List<PlayerData>
//   private fun startPublicMatchDelayed(activity: SocketGameActivity)
//   private fun startMatch(devicePlayer: CoinType, hostPlayer: CoinType)
//   private fun addNewBotToLounge()
//   fun loungeSelfPlayerJoined()
//   private fun loungePlayerJoined(index: Int, player: JSONObject, isBot: Boolean): LoungePlayer
//   private fun kickCounter(time: Int, clear: Boolean = false)
//   fun stopCounter()
//   private fun execute(message: Message)
//   private fun prepareBotsMatchRequest(): JSONObject
//   private fun handleBotResponse(matchEvent: MatchEvent, playersData: PlayerData? = ..., colorIndex: Int = ..., coinData: CoinData? = ..., diceRolled: Boolean = false, dontWait: Boolean = false, isEmoticon: Boolean = false)
//   private fun informUserAndExit(title: String, message: String)
class SocketGameActivity : GameActivity(), SocketListener {

    enum class PublicMatchType(val value:Int=0){

        Type0(0),
        Type1(1),
        Type2(2),
        Type3(3);

        companion object{

            /**
             * Returns null for any value other than 0 to 3.
             */
            fun of(value:Int):PublicMatchType?{

                for(type in values()){

                    if(type.value==value){

                        return type
                    }
                }

                return null
            }
        }
    }

    enum class Match{

        Offline,Public,Private,Bots;

        fun isOffline():Boolean=this==Offline
        fun isOnline():Boolean=!isOffline()
        fun isBots():Boolean=this==Bots
    }

    private var hostingLounge=false
    var type=PublicMatchType.Type3
    var publicMatchRoomExpiry=0
    var publicMatchBot1TriggerTime=0
    var publicMatchBot2TriggerTime=0
    var totalPlayersRequired=0
    lateinit var match:Match
    var roomNo=0
    private var privateMatchShifts=0

    private var loungePlayers= mutableListOf<LoungePlayer>()
    var lounge:LoungeDialog?=null
    var manager:SocketManager?=null



    override fun emoticonSelected(player:PlayerData, emoticon: Emoticon) {

        super.emoticonSelected(player, emoticon)

        val emoticonMessage=Message(Action.Emoticon,true,false)
        emoticonMessage.setPlayer(data[devicePlayer])

        emoticonMessage.setEmoticon(emoticon)

        execute(emoticonMessage)

        // Bots are given a chance to react to the device player's emoticon.
        handleBotResponse(MatchEvent.PlayerAsyncEvent,isEmoticon = true)
    }

    override fun emojiSelected(player:PlayerData, emoji: Emoji) {

        super.emojiSelected(player, emoji)

        val emojiMessage=Message(Action.Emoji,true,false)
        emojiMessage.setPlayer(data[devicePlayer])

        emojiMessage.setEmoji(emoji)

        // Emoji go only to connected opponents' colours; the emoticon message above sets no
        // recipients.
        emojiMessage.recipients=this.getConnectedOpponents().map { opp -> opp.color }.toTypedArray()

        execute(emojiMessage)

        // Emoji reuse the emoticon flag for the bot reaction.
        handleBotResponse(MatchEvent.PlayerAsyncEvent,isEmoticon = true)
    }

    fun prepareLounge() {

        loungePlayers.clear()

        // The second argument is true for any match size other than two.
        val dialog= LoungeDialog(this,totalPlayersRequired!=2,app.theme_2)
        // With cancel disabled, leaving the lounge goes only through the confirm dialog, which
        // finishes the activity.
        dialog.setCancelable(false)

        dialog.show()

        dialog.setDialog({

            this@SocketGameActivity.askDialog(
                title = "Please Confirm",
                content = "You are in lounge waiting for opponents, are you sure want to exit?",
                animTheme = app.theme_2,
                btn1 = "Exit",
                btn2 = "Cancel",
                action1 = { finish() },
                action2 = { }
            )
        })

        when(match){

            Match.Bots -> {

                dialog.display(title = "Connecting..",content = "Please wait, polling for online players..")
            }
            Match.Public -> {

                dialog.display(title = "Connecting..",content = "Please wait, connecting to servers..")
            }
            Match.Private -> {

                // roomNo is 0 until a room is assigned or entered.
                dialog.display(title = if(this.roomNo!=0) "Room No: ${this.roomNo}" else "Connecting..",
                    content = "Please wait as we are connecting to the match room.")

                // The same share action backs both the share button and button 1, and it sends the
                // room number as plain text.
                val shareIt:()->Unit={

                    runOnUiThread{

                        //share room no

                        val ctx=dialog.context

                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Match Room No")
                        intent.putExtra(Intent.EXTRA_TEXT, this.roomNo.toString())

                        ctx.startActivity(Intent.createChooser(intent, "Ludo Classic"))
                    }
                }
                dialog.setShareButton({ shareIt() })
                dialog.setButton(1,Pair("SHARE",{ shareIt() }))
            }
            else -> {}
        }

        lounge=dialog
    }

    private fun joinRoomServerError(activity: SocketGameActivity){

        activity.showServerError(theme = activity.app.theme_2,action = { activity.finish() })
    }

    fun joinRoom(){

        when(match){

            Match.Private -> {

                // A roomNo of 0 means a new private room is created and hosted; any other value
                // joins that room.
                hostingLounge= this.roomNo==0

                if(hostingLounge){

                    //hosting the lounge in private mode

                    HTTPManager.getJSON(context = this,url = "https://api.app-vendor.example/ludo/private.new",
                        lambda = { isSuccess: Boolean, code: Int, objectResult: JSONObject?, arrayResult: JSONArray? ->

                            if(isSuccess&&code==200&&objectResult!=null){

                                // roomNo is set before joinRoomConfirmed because connect and the
                                // lounge title both read it.
                                this.roomNo=objectResult.getInt("room_no")
                                // The shuffle value is kept for both hosting and joining a private
                                // room.
                                privateMatchShifts=objectResult.getInt("shuffle")

                                joinRoomConfirmed(this,objectResult.getString("socket_url"))

                            }else
                                joinRoomServerError(this)
                        })
                }else{

                    //joining the existing room in private mode

                    HTTPManager.postJSON(context = this,url = "https://api.app-vendor.example/ludo/private.join",
                        jBody = JSONObject()
                            .put("room_no",this.roomNo)
                        , lambda = { isSuccess: Boolean, code: Int, objectResult: JSONObject?, arrayResult: JSONArray? ->

                            if(isSuccess&&code==200&&objectResult!=null){

                                // A 200 response without socket_url is treated as a wrong or
                                // already started room.
                                if(objectResult.has("socket_url")){

                                    privateMatchShifts=objectResult.getInt("shuffle")

                                    joinRoomConfirmed(this,objectResult.getString("socket_url"))

                                }else{

                                    // The message repeats the room number the user entered.
                                    informUserAndExit("Wrong Room No","The room no '${roomNo}' seems to be wrong or already the match has started. Please try again with proper room no.")
                                }

                            }else
                                joinRoomServerError(this)
                        })
                }
            }
            Match.Public -> {

                // The room request is sent after a random 0.5 to 2 second delay.
                handler.postDelayed({

                    httpGet(url = this.getRoomerURL()+"?id=${DOPlayer.mdbId}",lambda = { result ->

                        if(result!=null){

                            this.roomNo=result.getInt("room_no")

                            joinRoomConfirmed(this,result.getString("socket_url"))

                        }else
                            joinRoomServerError(this)
                    })
                },randomLong(500,2000))
            }
            Match.Bots -> {

                handler.postDelayed({

                    httpGet(url = "https://api.app-vendor.example/ludo/"+BotEvents.BotsJoinRoom.endPoint,lambda = { result ->

                        if(result!=null)
                            botsMatchRoomJoined(result.getString("socket_url"))
                        else
                            joinRoomServerError(this)
                    })
                },randomLong(500,2000))
            }
            else -> {}
        }
    }

    private fun joinRoomConfirmed(activity: SocketGameActivity, socketURL:String){

            //Join the room on socket server

            activity.manager= SocketManager(activity, activity, data,socketURL)

            // The hosting flag tells the socket server whether this device opened the room.
            activity.manager!!.connect(this.roomNo,hostingLounge)

            loungeSelfPlayerJoined()

            activity.lounge?.setTitle("Room No: ${this.roomNo}")

            activity.lounge?.setMessage(if(activity.hostingLounge) "Share the room no ${this.roomNo} with your opponents to join the match." else "Please wait as we are joining the room.")

    }

    /**
     * matchPlayers may be null; the public bot and countdown handling below still runs.
     */
    private fun socketMatchRoomJoined(matchPlayers:JSONArray?=null) {
        //Room joined
        //Display the lounge along with opponents
        if(matchPlayers!=null){
            matchPlayers.objectList().forEach {

                log(it.toString(2))

                // True when the entry's mdb_id differs from the device player's, so only opponents
                // are added here; the device player is added by loungeSelfPlayerJoined when the
                // room is joined.
                val selfPlayer=it.getString("mdb_id")!=DOPlayer.mdbId

                if(selfPlayer){

                    loungePlayerJoined(loungePlayers.size,it,false)
                }
            }
        }

        // Private matches only wait here; bots and the countdown apply to public matches only.
        if(match== Match.Public){

            // Captured before any bot is added, so in Type3 the two separate ifs below never both
            // fire for one call.
            val loungePlayersCount=loungePlayers.size

            if(this.totalPlayersRequired==4){

                // publicMatchRoomExpiry is subtracted from 60 and compared with the trigger times;
                // for example, an expiry of 45 gives a time of 15.
                val time=60-publicMatchRoomExpiry

                when(type){

                    PublicMatchType.Type3 -> {
                        // The later bot2 threshold is checked first, so once it is passed the bot1
                        // branch is skipped.
                        if(time>=publicMatchBot2TriggerTime){

                            if(loungePlayersCount==1){

                                //Add 2 more bots

                                addNewBotToLounge()
                                addNewBotToLounge()

                            }else if(loungePlayersCount==2){

                                addNewBotToLounge()
                            }

                        }else if(time>=publicMatchBot1TriggerTime){

                            if(loungePlayersCount==1){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }

                            if(loungePlayersCount==2){

                                addNewBotToLounge()
                            }
                        }
                    }

                    PublicMatchType.Type2 -> {

                        if(loungePlayersCount==1){

                            if(time>=publicMatchBot2TriggerTime){

                                //Add 2 more bots

                                addNewBotToLounge()
                                addNewBotToLounge()

                            }else if(time>=publicMatchBot1TriggerTime){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }

                        }else if(loungePlayersCount==2){

                            if(time>=publicMatchBot1TriggerTime){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }

                        }else if(loungePlayersCount==3){

                            addNewBotToLounge()

                        }

                    }

                    PublicMatchType.Type1 -> {

                        // With two players, two bots are added whatever the time.
                        if(loungePlayersCount==2) {

                            //Add 2 more bots

                            addNewBotToLounge()
                            addNewBotToLounge()

                        }else {

                            if (time >= publicMatchBot2TriggerTime){

                                //Add 2 more bots

                                addNewBotToLounge()
                                addNewBotToLounge()

                            }else if(time>=publicMatchBot1TriggerTime){

                                //Add 1 more bot

                                addNewBotToLounge()
                            }
                        }
                    }

                    else -> {}
                }
            }

            // Reads loungePlayers again rather than loungePlayersCount, so the decision is made
            // after any bots were added above.
            if(this.totalPlayersRequired==this.loungePlayers.size){

                startPublicMatch()
            }else{

                // Two-player rooms count down from 40 to 49, larger rooms from 70 to 79.
                if(this.totalPlayersRequired==2){

                    kickCounter(random(40,49))
                }else{

                    kickCounter(random(70,79))
                }
            }

        }else{

            lounge?.setMessage("Waiting for the match to start.")
        }
    }

    fun botsMatchRoomJoined(socketURL:String ){

        // The bots flow builds the manager without the connect call used in joinRoomConfirmed.
        manager= SocketManager(this,this,data,socketURL)

        loungeSelfPlayerJoined()

        lounge?.display(title = "Connected..",content ="Please be patient as we are looking for your opponents.")

        handler.postDelayed({

            manager?.sendBotsEvents(BotEvents.BotsGetPlayers,prepareBotsMatchRequest(),{ botPlayers ->

                //Bots joining the lounge one by one
                joinLounge(botPlayers,3000)
            })
        },randomLong(100,500))
    }

    fun joinLounge(botPlayers:MutableList<JSONObject>,delay:Long ){

        handler.postDelayed({

            if(botPlayers.isEmpty()){

                //All bots joined the lounge

                Collections.shuffle(loungePlayers)

                // The index is taken after the shuffle, so the device player's seat, and so its
                // colour, varies per match.
                val i=loungePlayers.indexOfFirst { elem -> elem.id== DOPlayer.mdbId }

                val diceColor:CoinType=CoinType.deviceColor(this.totalPlayersRequired,i)

                // The device colour is passed as both the device and the host player.
                startMatch(diceColor,diceColor)

                return@postDelayed
            }

            // Removing from the caller's list makes bots join in list order and lets the next tick
            // end on an empty list.
            val playerJsonObject=botPlayers.removeAt(0)

            loungePlayerJoined(loungePlayers.size,playerJsonObject,true)

            // The lounge shows starting as soon as the last bot joins, one more delay before the
            // empty-list tick starts the match.
            if(botPlayers.isEmpty()) {

                lounge?.starting()
            }

            // The first bot waits for the given delay, and each later one waits 2 to 8 seconds.
            joinLounge(botPlayers,randomLong(2000,8000))

        },delay)
    }

    private fun startPublicMatch(){

        // Stops the countdown before the 2-second wait, so it cannot fire while the match is
        // starting.
        stopCounter()

        lounge?.setTitle("Starting")
        lounge?.setMessage("Starting the match as we have enough players in the room to play the match.")

        handler.postDelayed({

            startPublicMatchDelayed(this)
        },2000)
    }

}
