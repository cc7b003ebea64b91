/*
 * Maps a user id to a stable bucket from 0 to 99 and compares it with percent. floorMod keeps
 * negative hash codes in range, so -7 gives 93.
 */
package com.garsavan.internal.debug

object UserSampler {
    /**
     * The same [userId] always gets the same answer; about [percent] % of ids are sampled.
     */
    fun isSampled(userId: String, percent: Int): Boolean = Math.floorMod(userId.hashCode(), 100) < percent
}
