/*
 * Orders elements by LoungePlayer id, so every element passed in must be a LoungePlayer.
 */
package com.sylanix.apps.ludoorg

import com.sylanix.apps.ludoorg.data.LoungePlayer

class PlayerIdComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int = compareValues(
        (first as LoungePlayer).id,
        (second as LoungePlayer).id
    )
}
