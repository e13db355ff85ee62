package com.brilelia.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPath
import com.brilelia.nativeapp.ui.design.gold

/** The symbol shown above the sign-in form for each step (see authHeroStage). */
enum class AuthHeroStage { Email, Phone, Verification, Person, Lock }

/** Gold symbols for the auth steps; they carry their own colour, so they are drawn untinted. */
object AuthIllustrationIcons {
    val Email = illustration(Icons.Outlined.Email)
    val Phone = illustration(Icons.Outlined.PhoneAndroid)
    val Verification = illustration(Icons.Outlined.MarkEmailRead)
    val Person = illustration(Icons.Outlined.Person)
    val Lock = illustration(Icons.Outlined.Lock)

    /** [icon]'s paths filled with gold. */
    private fun illustration(icon: ImageVector): ImageVector =
        ImageVector.Builder(icon.name, icon.defaultWidth, icon.defaultHeight, icon.viewportWidth, icon.viewportHeight)
            .apply { icon.root.filterIsInstance<VectorPath>().forEach { addPath(it.pathData, it.pathFillType, fill = SolidColor(gold)) } }
            .build()
}
