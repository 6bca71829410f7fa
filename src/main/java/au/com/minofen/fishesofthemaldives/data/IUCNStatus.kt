/*
 * Maps IUCN Red List category codes to display labels and colours; fromCode looks up a status by
 * its code.
 */
package au.com.minofen.fishesofthemaldives.data

import android.graphics.Color

enum class IUCNStatus(val code: String, val description: String, val color: Int) {
    DATA_DEFICIENT("DD", "Data deficient", Color.parseColor("#C4D6E7")),
    ENDANGERED("EN", "Endangered", Color.parseColor("#F5821F")),
    VULNERABLE("VU", "Vulnerable", Color.parseColor("#F3C255")),
    LEAST_CONCERN("LC", "Least concern", Color.parseColor("#A5CC95")),
    NEAR_THREATENED("NT", "Near threatened", Color.parseColor("#59B683")),
    /**
     * Android colour int 0 is fully transparent, so this status shows no visible colour.
     */
    NOT_EVALUATED("NE", "Not evaluated", 0);

    companion object {
        /**
         * Scans every entry in order; unknown codes, including codes in a different letter case,
         * return null.
         */
        fun fromCode(code: String): IUCNStatus? =
            values().find{ it.code == code }
    }
}
