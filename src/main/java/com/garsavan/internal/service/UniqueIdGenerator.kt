/*
 * Called like a function, returns a new random UUID string each time.
 */
package com.garsavan.internal.service

import java.util.UUID

class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
