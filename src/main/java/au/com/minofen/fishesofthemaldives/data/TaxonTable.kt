/*
 * Names the taxon table's columns; rank holds lowercase text that GuideDatabase maps to TaxonRank.
 */
package au.com.minofen.fishesofthemaldives.data

class TaxonTable(name: String) : Table(name) {
    val id = LongColumn("id")
    val commonName = StringColumn("common_name")
    val scientificName = StringColumn("scientific_name")
    val symbolFilename = StringColumn("symbol_filename")
    val rank = StringColumn("rank")
}
