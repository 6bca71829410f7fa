/*
 * Names the image table's columns, which GuideDatabase reads image rows by.
 */
package au.com.minofen.fishesofthemaldives.data

class ImageTable(name: String) : Table(name) {
    val id = LongColumn("id")
    val filename = StringColumn("filename")
    val description = StringColumn("description")
}
