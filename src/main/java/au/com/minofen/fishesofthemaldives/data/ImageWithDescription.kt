/*
 * Holds one image's id and filename with an optional description.
 */
package au.com.minofen.fishesofthemaldives.data

data class ImageWithDescription(
    val id: Long,
    val filename: String,
    val description: String?
)
