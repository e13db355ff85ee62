/*
 * Lists the liveness methods, each tied to one JSON text used by Gson and by from.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

enum class LivenessMethod(val value: String) {
    @SerializedName("ACTIVE_3D") ACTIVE_3D("ACTIVE_3D"),
    @SerializedName("FLASHING") FLASHING("FLASHING"),
    @SerializedName("PASSIVE") PASSIVE("PASSIVE");

    companion object {
        /**
         * Ignores case, so "passive" gives PASSIVE; unknown text gives null.
         */
        fun from(value: String): LivenessMethod? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
