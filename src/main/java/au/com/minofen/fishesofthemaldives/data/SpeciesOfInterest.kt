/*
 * Wraps a single Species, with equality and hashing derived from that species.
 */
package au.com.minofen.fishesofthemaldives.data

data class SpeciesOfInterest(
        val species: Species
)
