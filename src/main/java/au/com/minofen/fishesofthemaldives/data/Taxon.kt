/*
 * Holds one taxon's id, names, rank and optional symbol filename.
 */
package au.com.minofen.fishesofthemaldives.data

data class Taxon(
        val id: Long,
        val commonName: String,
        val scientificName: String?,
        val rank: TaxonRank,
        val symbolFilename: String?
)
