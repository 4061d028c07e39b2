/*
 * Orders messages oldest first by comparing their timestamps; equal timestamps compare as zero.
 */
package com.example.messengerui

import java.util.Comparator
import kotlin.comparisons.compareValues

class ConversationTimestampComparator : Comparator<PulseMessage>
{
    override fun compare(o1: PulseMessage, o2: PulseMessage)
        = compareValues(o1.timestamp, o2.timestamp)
}
