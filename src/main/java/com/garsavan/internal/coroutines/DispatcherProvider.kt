/*
 * Hands out Dispatchers.IO through an instance rather than the global object.
 */
package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider {
    val io: CoroutineDispatcher = Dispatchers.IO
}
