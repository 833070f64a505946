/*
 * Shows a leaderboard dialog filled either from the Google Play Games leaderboard or from a list
 * passed to setScores. setDialog wires the close button, starts loading when the user is signed
 * in, and applies theme colours. loadScores asks for the first 25 top scores, and later for more
 * entries on the same buffer; onScoreboardResult converts the new entries into PlayerScore and
 * either builds the adapter or refreshes it. The adapter puts the signed-in player's own rank and
 * the first three scores in a header row at position 0, then one row per score from index 3.
 * Dragging down at the last row asks for the next page, and the buffer is released in onStop.
 */
package com.sylanix.apps.ludoorg.dialog

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer
import com.google.android.gms.games.leaderboard.LeaderboardVariant
import com.sylanix.apps.ludoorg.LudoApplication
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.getAvatarURL
import com.sylanix.apps.ludoorg.rankText
import com.sylanix.apps.ludoorg.showRoundedImage
import com.sylanix.apps.ludoorg.winsText
import com.sylanix.apps.ludoorg.data.PlayerScore
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.databinding.DialogLeaderboardBinding
import com.sylanix.apps.ludoorg.databinding.ItemLeaderboardHeaderBinding
import com.sylanix.apps.ludoorg.databinding.ItemLeaderboardPlayerBinding

/**
 * hasUserLoggedIn gates every Play Games request; the binding's root is also handed to GameDialog
 * as the dialog's content view.
 */
class LeaderboardDialog(
    private val activity: Activity,
    private val app: LudoApplication,
    private val hasUserLoggedIn: Boolean,
    private val binding: DialogLeaderboardBinding,
    theme: ThemeData? = null
) : GameDialog(activity, binding.root, theme) {

    /**
     * Backs the adapter: indices 0 to 2 feed the header row and index 3 onward feed one row each.
     * Because of the score filter in onScoreboardResult, list indices need not match buffer
     * indices.
     */
    private val scores = mutableListOf<PlayerScore>()
    private val leaderboardId: String = context.getString(R.string.leaderboard_main)
    /**
     * Null means the next loadScores call requests top scores; non-null means it pages further on
     * this buffer.
     */
    private var scoreBuffer: LeaderboardScoreBuffer? = null
    /**
     * Chooses between building the adapter and only notifying it when a result arrives.
     */
    private var isFirstTimeLoad = true
    private var selfPlayerScore: PlayerScore? = null
    /**
     * Count of buffer entries already examined, e.g. after a first page of 25 it is 25, and a
     * later result of 50 entries converts only indices 25 to 49.
     */
    private var processedCount = 0

    override fun onStop() {
        super.onStop()
        // Releasing here frees the buffer's data, and nulling it makes a later loadScores start
        // from loadTopScores again.
        scoreBuffer?.release()
        scoreBuffer = null
    }

    fun setDialog() {
        binding.closeBtn.buttonPress(activity) { dismiss() }

        // Without sign-in no request is made, so the list only fills through setScores.
        if (hasUserLoggedIn) loadScores()
        theme?.let { theme ->
            if (theme.id != 0) {
                binding.closeBtn.applyTheme(context, theme, "btn_close")
                binding.txtTitle.setTextColor(theme.popupTextColor)
            }
        }
    }

    private fun loadScores() {
        binding.progressBar.visibility = View.VISIBLE
        val googleSignInAccount = app.googleSignInAccount ?: return
        // First page: all-time, public collection, at most 25 entries, without forcing a reload. A
        // failure is only logged.
        if (scoreBuffer == null) {
            Games.getLeaderboardsClient(context, googleSignInAccount)
                .loadTopScores(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 25, false)
                .addOnSuccessListener { results ->
                    onScoreboardResult(results.get()!!)
                }
                .addOnFailureListener {
                    Log.e("GPGS", "Exception On First Load of Leaderboard Scores", it)
                }
        } else {
            // Asks for up to 25 more entries on the existing buffer; the result is passed to the
            // same handler as the first page.
            Games.getLeaderboardsClient(context, googleSignInAccount).loadMoreScores(scoreBuffer!!, 25, 0)
                .addOnSuccessListener { results ->
                    onScoreboardResult(results.get()!!)
                }
                .addOnFailureListener {
                    Log.e("GPGS", "Exception On First Load of Leaderboard Scores", it)
                }
        }
    }

    /**
     * Replaces the list and self score, then rebuilds the adapter. The header reads scores[0] to
     * scores[2], so the list needs at least three entries. When signed in, initializeListView also
     * requests the self score, which may later overwrite the one given here.
     */
    fun setScores(selfPlayerScore: PlayerScore, scores: List<PlayerScore>) {
        this.scores.clear()
        this.scores.addAll(scores)
        this.selfPlayerScore = selfPlayerScore
        initializeListView()
        binding.progressBar.visibility = View.GONE
    }

    private fun onScoreboardResult(leaderboardScores: LeaderboardsClient.LeaderboardScores) {
        binding.progressBar.visibility = View.GONE
        scoreBuffer = leaderboardScores.scores
        val lastSize = processedCount
        for (i in 0 until scoreBuffer!!.count) {
            // Entries below the previously processed count are treated as already handled, so only
            // the newly appended page is converted.
            if (i >= lastSize) {
                val leaderboardScore = scoreBuffer!![i]
                // Entries without a score holder are skipped.
                val holder = leaderboardScore.scoreHolder ?: continue
                // Only raw scores below 50000 are added, so fewer entries than the buffer holds
                // can reach the list.
                if (leaderboardScore.rawScore < 50000) {
                    scores.add(
                        PlayerScore(
                            holder.displayName,
                            leaderboardScore.rawScore,
                            leaderboardScore.rank,
                            getAvatarURL(holder)
                        )
                    )
                }
            }
        }
        // Set to the whole buffer count, so skipped or filtered entries are not examined again on
        // the next page.
        processedCount = scoreBuffer!!.count

        // Building the adapter also adds a scroll listener, so later pages only notify the
        // existing adapter instead of calling initializeListView again.
        if (isFirstTimeLoad) {
            initializeListView()
            isFirstTimeLoad = false
        } else {
            binding.leaderboardRv.adapter?.notifyDataSetChanged()
        }
    }

    private fun initializeListView() {
        // The self score arrives asynchronously and refreshes the header through
        // notifyDataSetChanged.
        if (hasUserLoggedIn) loadSelfPlayerScore()

        val adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                // View type 0 is the header layout; anything else is a single player row.
                val rowView = if (viewType == 0) ItemLeaderboardHeaderBinding.inflate(layoutInflater, parent, false)
                else ItemLeaderboardPlayerBinding.inflate(layoutInflater, parent, false)
                return ViewHolder(rowView, viewType == 0)

            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.set(position)
            }

            // The header holds three scores in one item, so items are 1 + (size - 3). With 25
            // scores this gives 23 items: the header plus rows for scores[3] to scores[24].
            override fun getItemCount() = scores.size - 2
            override fun getItemViewType(position: Int): Int {
                // Only position 0 is the header.
                return if (position == 0) 0 else 1
            }
        }

        binding.leaderboardRv.adapter = adapter

        // fetch next set of scores
        if (hasUserLoggedIn) {
            binding.leaderboardRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                var ydy = 0
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Compares this dy with the previous callback's dy. A more paging call happens
                    // only while the user drags downwards at the last row.
                    val yDelta = dy - ydy
                    ydy = dy
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // The load fires only when the last item is fully visible, the user is
                    // dragging, and the scroll moved downward.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
                        && recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING && dy > 0
                    ) {
                        loadScores()
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
        }
    }

    /**
     * If the player has no score on this leaderboard, get() can yield null and selfPlayerScore
     * keeps its previous value, so the header falls back to its placeholder text.
     */
    private fun loadSelfPlayerScore() {
        val googleSignInAccount = app.googleSignInAccount ?: return
        Games.getLeaderboardsClient(context, googleSignInAccount)
            .loadCurrentPlayerLeaderboardScore(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
            .addOnSuccessListener { results ->
                val leaderboardScore = results.get()
                leaderboardScore?.scoreHolder?.let { holder ->
                    selfPlayerScore = PlayerScore(holder.displayName, leaderboardScore.rawScore, leaderboardScore.rank, getAvatarURL(holder))
                    binding.leaderboardRv.adapter?.notifyDataSetChanged()
                }
            }
    }

    /**
     * Holds views for both row layouts; isHeader decides which set is filled, and the other set
     * stays null or empty.
     */
    private inner class ViewHolder(binding: ViewBinding, isHeader: Boolean) : RecyclerView.ViewHolder(binding.root) {
        var selfNameText: TextView? = null
        var selfRankView: TextView? = null
        var selfWinsView: TextView? = null
        var selfProfileImg: ImageView? = null
        var playerNames = mutableListOf<TextView>()
        var playerWins = mutableListOf<TextView>()
        var playerProfiles = mutableListOf<ImageView>()
        var rankTexts = mutableListOf<TextView>()

        var playerRankView: TextView? = null
        var playerNameView: TextView? = null
        var playerWinsView: TextView? = null
        var playerAvatarView: ImageView? = null

        init {
            if (isHeader) {
                // The cast relies on onCreateViewHolder passing isHeader true only for header
                // bindings.
                val view = binding as ItemLeaderboardHeaderBinding
                selfNameText = view.selfNameText
                playerNames.add(view.playerOneName)
                playerNames.add(view.playerTwoName)
                playerNames.add(view.playerThreeName)
                playerWins.add(view.playerOneWins)
                playerWins.add(view.playerTwoWins)
                playerWins.add(view.playerThreeWins)
                playerProfiles.add(view.playerOneProfileImg)
                playerProfiles.add(view.playerTwoProfileImg)
                playerProfiles.add(view.playerThreeProfileImg)
                selfRankView = view.selfRankView
                selfProfileImg = view.selfProfileImg
                selfWinsView = view.selfWinsView
                rankTexts.add(view.txtViewTop1Rank)
                rankTexts.add(view.txtViewTop2Rank)
                rankTexts.add(view.txtViewTop3Rank)
            } else {
                val view = binding as ItemLeaderboardPlayerBinding
                playerRankView = view.playerRankTxt
                playerNameView = view.playerName
                playerWinsView = view.playerWins
                playerAvatarView = view.playerImg
            }
        }

        fun set(position: Int) {
            if (position == 0) {
                // Without a self score the header shows a placeholder rank and "-" for wins.
                selfRankView?.text = "Rank - " + (selfPlayerScore?.rank?.rankText() ?: "100000+")
                selfWinsView?.text = (selfPlayerScore?.wins?.winsText() ?: "-") + " wins"
                selfPlayerScore?.avatar?.let { avatar -> selfProfileImg?.let { imageView -> activity.showRoundedImage(avatar, imageView) } }
                // The first three list entries fill the three top slots in order.
                updateRow(playerProfiles[0], playerNames[0], playerWins[0], scores[0])
                updateRow(playerProfiles[1], playerNames[1], playerWins[1], scores[1])
                updateRow(playerProfiles[2], playerNames[2], playerWins[2], scores[2])
                // Theme colours are applied on every bind whenever a theme is set, including one
                // with id 0.
                theme?.let {
                    selfNameText?.setTextColor(it.activitySubTextColor)
                    selfRankView?.setTextColor(it.activitySubTextColor)
                    selfWinsView?.setTextColor(it.activitySubTextColor)
                    playerNames.forEach { view ->
                        view.setTextColor(it.activitySubTextColor)
                    }
                    rankTexts.forEach { view ->
                        view.setTextColor(it.activitySubTextColor)
                    }
                    playerWins.forEach { view ->
                        view.setTextColor(it.activitySubTextColor)
                    }
                }

            } else {
                // Row position p shows scores[p + 2] with displayed rank p + 3; e.g. position 5
                // shows scores[7] labelled "8". The label comes from the position, not from
                // score.rank.
                val score = scores[position + 2]
                playerRankView?.text = (position + 3).toString()
                playerNameView?.text = score.name
                playerWinsView?.text = score.wins.toString() + " total wins"
                playerAvatarView?.let { activity.showRoundedImage(score.avatar, it) }
                theme?.let {
                    playerRankView?.setTextColor(it.activitySubTextColor)
                    playerNameView?.setTextColor(it.activitySubTextColor)
                    playerWinsView?.setTextColor(it.activitySubTextColor)
                }
            }
        }

        /**
         * Top slots format wins through winsText, while normal rows append " total wins" to the
         * raw number.
         */
        private fun updateRow(playerProfile: ImageView?, playerName: TextView?, playerWins: TextView?, score: PlayerScore) {
            playerName?.text = score.name
            playerWins?.text = score.wins.winsText()
            playerProfile?.let { activity.showRoundedImage(score.avatar, it) }
        }

    }
}
