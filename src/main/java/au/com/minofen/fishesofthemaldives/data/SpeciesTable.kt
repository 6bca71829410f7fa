/*
 * Names the species table's columns for GuideDatabase's queries and row mapping. Its id reads
 * taxon_id, so a species is keyed by its taxon's id. Lengths and widths are stored in millimetres.
 */
package au.com.minofen.fishesofthemaldives.data

class SpeciesTable(name: String) : Table(name) {
    val id = LongColumn("taxon_id")
    val minDepthMetres = IntColumn("min_depth_metres")
    val maxDepthMetres = IntColumn("max_depth_metres")
    val maxLength = IntColumn("max_length_millimetres")
    val maxWidth = IntColumn("max_width_millimetres")
    val iucnStatus = StringColumn("iucn_status")
    val bookPageNumber = IntColumn("book_page_number")
    val distribution = StringColumn("distribution")
    val description = StringColumn("description")
    val extraInfo = StringColumn("extra_info")
    val mapImageId = LongColumn("map_image_id")
    val costCategory = StringColumn("cost_category")
}
