/*
 * Declares four taxon ranks in order, SUPERGROUP first and SPECIES last.
 */
package au.com.minofen.fishesofthemaldives.data

enum class TaxonRank {
    SUPERGROUP,
    GROUP,
    FAMILY,
    SPECIES,
}
