/*
 * Immutable record of one fish species; the nullable fields hold optional attributes such as depth
 * range, size, IUCN status and map image.
 */
package au.com.minofen.fishesofthemaldives.data

data class Species(
        val id: Long,
        val commonName: String,
        val scientificName: String,
        val minDepthMetres: Int?,
        val maxDepthMetres: Int?,
        val maxLength: Int?,
        val maxWidth: Int?,
        val iucnStatus: IUCNStatus?,
        val distribution: String?,
        val bookPageNumber: Int?,
        val description: String?,
        val extraInfo: String?,
        val symbolFilename: String?,
        val mapImageId: Long?,
        val costCategory: String?
)
