package com.brilelia.nativeapp.data

/**
 * One order-book snapshot. timestamp is the server's epoch ms for it.
 */
data class OrderBook(val bids: List<BookLevel>, val asks: List<BookLevel>, val timestamp: Long)
