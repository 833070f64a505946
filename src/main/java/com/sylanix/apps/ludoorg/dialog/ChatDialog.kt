/*
 * Shows a match's chat and sends new messages from it. setDialog must run after show(). It
 * attaches the list adapter over the caller's chats list and fills up to three opponent slots
 * through EmojiDialog.PlayerOption, hiding the unused ones. It then picks free text or the message
 * spinner according to isOpen. SEND passes the text and the selected opponents' colors to the
 * handler. queue and refresh show incoming messages and scroll to the last one, and any dismiss()
 * call runs the onDismiss callback first.
 */
package com.sylanix.apps.ludoorg.dialog

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.sylanix.apps.ludoorg.R
import com.sylanix.apps.ludoorg.applyTheme
import com.sylanix.apps.ludoorg.buttonPress
import com.sylanix.apps.ludoorg.data.ChatData
import com.sylanix.apps.ludoorg.data.ThemeData
import com.sylanix.apps.ludoorg.game.data.CoinType
import com.sylanix.apps.ludoorg.game.data.GameData
import com.sylanix.apps.ludoorg.view.ChatListAdapter

/**
 * The chat of a match: the messages so far (the caller's list, shown as it changes), the opponents
 * a message goes to (up to three, all selected at first), and the text to send. An open chat takes
 * free text; otherwise a message is picked from R.array.chat_messages.
 */
class ChatDialog(
    private val activity: Activity,
    private val data: GameData,
    private val isOpen: Boolean,
    private val chats: MutableList<ChatData>,
    private val opponents: List<CoinType>,
    theme: ThemeData? = null,
) : GameDialog(activity, activity.layoutInflater.inflate(R.layout.dialog_chat, null), theme) {

    /**
     * The adapter reads the caller's list itself, so adding to chats and notifying is enough to
     * show a message.
     */
    private val adapter = ChatListAdapter(activity, chats)
    /**
     * Null until setDialog runs, so a dismiss before then calls nothing.
     */
    private var dismissHandler: (() -> Unit)? = null
    private var typingHandler: (() -> Unit)? = null

    /**
     * Call after show(), when the views exist. onDismiss runs whenever the dialog closes; handler
     * gets the text and the selected opponents on SEND.
     */
    fun setDialog(onDismiss: () -> Unit, handler: (chatText: String, opponents: List<CoinType>) -> Unit) {
        dismissHandler = onDismiss

        findViewById<ListView>(R.id.list_view_chat).adapter = adapter

        val coins = listOf(R.id.img_coin1, R.id.img_coin2, R.id.img_coin3)
        val names = listOf(R.id.player_name1_txt, R.id.player_name2_txt, R.id.player_name3_txt)
        val layouts = listOf(R.id.player1_layout, R.id.player2_layout, R.id.player3_layout)
        // Slot i uses coins[i] and names[i]; opponents beyond the third get no slot.
        val options = opponents.take(3).mapIndexed { index, color ->
            EmojiDialog.PlayerOption(data[color], isSelected = true,
                    imageView = findViewById<ImageView>(coins[index]), nameView = findViewById<TextView>(names[index]))
        }
        options.forEach { it.prepare() }
        // With two opponents, drop(2) leaves only player3_layout, which is hidden.
        layouts.drop(options.size).forEach { findViewById<View>(it).visibility = View.GONE }

        val chatText = findViewById<EditText>(R.id.edt_chat_message)
        val chatPicker = findViewById<Spinner>(R.id.spinner_chat_messages)
        if (isOpen) {
            chatPicker.visibility = View.GONE
            chatText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Fires on every edit that leaves text in the field, so the typing handler is
                    // called once per keystroke.
                    if (!s.isNullOrEmpty()) typingHandler?.invoke()
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        } else {
            chatText.visibility = View.GONE
            chatPicker.adapter = ArrayAdapter.createFromResource(activity, R.array.chat_messages, android.R.layout.simple_spinner_item)
                    .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        }

        findViewById<View>(R.id.dialog_close_btn).buttonPress(context) { dismiss() }
        findViewById<View>(R.id.dialog_send_btn).buttonPress(context) {
            // In the picker mode, a spinner with no selection sends an empty string.
            val text = if (isOpen) chatText.text.toString() else chatPicker.selectedItem?.toString() ?: ""
            // The handler gets an empty list when every opponent has been deselected.
            handler(text, options.filter { it.isSelected }.map { it.playerData.color })
            // Clearing leaves the field empty, so onTextChanged does not call the typing handler;
            // in the picker mode the field is hidden and the clear has no visible effect.
            chatText.text.clear()
        }

        // A theme with id 0 leaves both buttons as the layout draws them.
        if (theme != null && theme.id != 0) {
            findViewById<View>(R.id.dialog_close_btn).applyTheme(context, theme, "btn_close")
            findViewById<View>(R.id.dialog_send_btn).applyTheme(context, theme, "btn_send")
        }
    }

    fun setTypingHandler(handler: () -> Unit) {
        typingHandler = handler
    }

    /**
     * Adds the message to the caller's list and shows it at the bottom.
     */
    fun queue(chat: ChatData) {
        chats.add(chat)
        refresh()
    }

    fun refresh() {
        adapter.notifyDataSetChanged()
        // The ?. skips the scroll when the list view is not found.
        findViewById<ListView>(R.id.list_view_chat)?.apply { setSelection(adapter.count - 1) }
    }

    override fun dismiss() {
        // The callback runs before the dialog closes, whether the close button or other code calls
        // dismiss.
        dismissHandler?.invoke()
        super.dismiss()
    }
}
