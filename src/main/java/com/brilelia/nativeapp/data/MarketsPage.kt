package com.brilelia.nativeapp.data

/**
 * One page of the markets list; page counts from 1.
 */
data class MarketsPage(val rows: List<Market>, val page: Int, val totalPages: Int)
