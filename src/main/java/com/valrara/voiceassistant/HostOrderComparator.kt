/*
 * Sorts host profiles by their order value, smallest first.
 */
package com.valrara.voiceassistant

class HostOrderComparator : Comparator<HostProfile> {
    override fun compare(a: HostProfile, b: HostProfile): Int = compareValues(a.order, b.order)
}
