/*
 * Returns a click callback that passes the instrument's pair to the model's favorite call.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.forex.ForexInstrument
import com.brilelia.nativeapp.feature.forex.ForexViewModel

internal fun forexFavoriteClick(model: ForexViewModel, instrument: ForexInstrument): () -> Unit = { model.favorite(instrument.pair) }
