package com.brilelia.nativeapp.ui.design

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.R

/** Chain logo art bundled in the APK. */
@get:DrawableRes
val NetworkBrand.logo: Int
    get() = when (this) {
        // Exhaustive `when` with no else: a new NetworkBrand entry won't compile until its
        // drawable is mapped here.
        NetworkBrand.BNB -> R.drawable.chain_bnb
        NetworkBrand.ETH -> R.drawable.chain_eth
        NetworkBrand.BASE -> R.drawable.chain_base
        NetworkBrand.ARB -> R.drawable.chain_arb
        NetworkBrand.OP -> R.drawable.chain_op
        NetworkBrand.POL -> R.drawable.chain_pol
        NetworkBrand.TRX -> R.drawable.chain_trx
        NetworkBrand.SOL -> R.drawable.chain_sol
        NetworkBrand.BTC -> R.drawable.chain_btc
        NetworkBrand.LTC -> R.drawable.chain_ltc
        NetworkBrand.DOGE -> R.drawable.chain_doge
        NetworkBrand.XRP -> R.drawable.chain_xrp
        NetworkBrand.ADA -> R.drawable.chain_ada
        NetworkBrand.AVAX -> R.drawable.chain_avax
        NetworkBrand.TON -> R.drawable.chain_ton
        NetworkBrand.BCH -> R.drawable.chain_bch
        NetworkBrand.DOT -> R.drawable.chain_dot
        NetworkBrand.ATOM -> R.drawable.chain_atom
    }

/**
 * A network's logo from the APK, clipped to a circle. Only a network the app cannot resolve at all gets the
 * neutral glyph on a raised disc.
 */
@Composable
fun NetworkMark(network: String, nativeAsset: String = "", modifier: Modifier = Modifier) {
    // The order's network label can be the generic `COIN`; the asset still names the chain, so TRON+COIN
    // resolves to Tron's logo instead of the Unknown placeholder.
    val brand = NetworkBrand.resolve(network, nativeAsset)
    // Any resolved brand shows its logo, including a `COIN` network that resolved through its
    // asset.
    if (brand != null) {
        // No disc behind the logo; the artwork is only clipped to a circle.
        Image(
            painter = painterResource(brand.logo),
            contentDescription = "${brand.title} network logo",
            modifier = modifier
                .size(36.dp)
                .clip(CircleShape),
        )
    } else {
        // Same 36dp footprint as the logo branch, so rows align whether or not the network
        // resolves.
        Box(
            modifier = modifier.size(36.dp).background(raised, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The description uses the raw network label, or "Unknown" when blank, because no
            // brand title exists here.
            Icon(
                imageVector = Icons.Outlined.Hub,
                contentDescription = "${network.ifBlank { "Unknown" }} network",
                tint = muted,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
