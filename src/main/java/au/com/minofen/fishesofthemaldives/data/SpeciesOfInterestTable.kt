/*
 * Names the one column that links species_of_interest rows to taxa.
 */
package au.com.minofen.fishesofthemaldives.data

class SpeciesOfInterestTable(name: String) : Table(name) {
    val taxonId = LongColumn("taxon_id")
}
