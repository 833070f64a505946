package com.sylanix.apps.ludoorg.data

/**
 * The Google Play Games player signed in on this device; an empty id means none.
 */
object GPGSPlayer {
    var id = ""
    var name = ""
    var avatarURI = ""
}
