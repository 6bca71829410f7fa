/*
 * Serves the field guide's read-only SQLite data: species, the taxon tree, images and species of
 * interest. On construction the bundled fishes.db asset is copied into app storage and opened
 * read-only by path. Most queries take their SELECT list from a ColumnSet of the table objects
 * held in the fields, and each row becomes a model through species(row), image(row) or taxon(row),
 * so a query and its mapper must name the same tables. Names follow the device language where
 * species_name has an entry.
 */
package au.com.minofen.fishesofthemaldives.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class GuideDatabase(context: Context) {
    private val species = SpeciesTable("species")
    private val taxon = TaxonTable("taxon")
    private val image = ImageTable("image")
    private val speciesOfInterest = SpeciesOfInterestTable("species_of_interest")

    private val dbFile: File = File(context.filesDir, "fishes.db")
    private var db: SQLiteDatabase

    init {
        // Copy the bundled database out of the assets so it can be opened by path.
        context.assets.open("fishes.db").use { inputStream ->
            FileOutputStream(dbFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        // The database is opened read-only, so the methods here only query it.
        db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * This is an inner join, so only species with a matching taxon row are listed; taxon supplies
     * the names and symbol that species(row) needs.
     */
    fun species(): List<Species> {
        return ColumnSet(species, taxon)
            .select { s ->
            db.rawQuery("""
            SELECT $s
            FROM species, taxon
            WHERE species.taxon_id = taxon.id
        """.trimIndent(), null)
        }.map { species(it) }
    }

    /**
     * Only direct children of parent are returned, unlike speciesCount, which walks all
     * descendants.
     */
    fun species(parent: Taxon): List<Species> {
        return ColumnSet(species, taxon)
            .select { s ->
            db.rawQuery("""
                SELECT $s
                FROM species, taxon
                WHERE species.taxon_id = taxon.id
                AND taxon.parent_id = ?
            """.trimIndent(), arrayOf(parent.id.toString()))
        }.map { species(it) }
    }

    /**
     * Returns the ids of species whose localized common name or scientific name contains the
     * search text, best match first.
     */
    fun speciesIDs(search: String): List<Long> {
        if (search.isBlank()) {
            return listOf()
        }

        val s = search.trim().lowercase(Locale.getDefault())

        // SQLite numbers named parameters by first appearance (:lang, :like_search, :search), so
        // the three array values bind in that order and :like_search serves both LIKE tests. The
        // ordering uses the earliest match position, and the +1 ranks a common-name hit ahead of a
        // scientific-name hit at the same position. For example, common name 'Blue tang',
        // scientific name 'Acanthurus' and search 'tang' give MIN(6, 16 + 1) = 6.
        val cursor = db.rawQuery("""
                    WITH localized_name AS (
                        SELECT
                            taxon.id,
                            COALESCE(species_name.common_name, taxon.common_name) AS common_name,
                            taxon.scientific_name
                        FROM taxon, species
                        LEFT JOIN species_name ON species_name.taxon_id = taxon.id and language_code = :lang
                        WHERE taxon.id = species.taxon_id
                    )
                    SELECT id
                    FROM localized_name
                    WHERE localized_name.common_name LIKE :like_search OR scientific_name LIKE :like_search
                    ORDER BY MIN(INSTR(LOWER(common_name || scientific_name), :search), INSTR(LOWER(scientific_name || common_name), :search) + 1)
                """.trimIndent(), arrayOf(languageCode(), "%$s%", s))
        return cursor.use {
            val result = ArrayList<Long>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0))
            }
            result
        }
    }

    fun species(id: Long): Species? {
        return ColumnSet(species, taxon)
            .select { s ->
            db.rawQuery("""
                SELECT $s
                FROM species, taxon
                WHERE species.taxon_id = taxon.id
                AND taxon.id = ?
            """.trimIndent(), arrayOf(id.toString()))
        }.map { species(it) }
        .firstOrNull()
    }

    /**
     * Expects a row from ColumnSet(species, taxon). The id, common name and scientific name must
     * be non-null, or !! throws. Because species.id reads taxon_id, Species.id is the taxon id.
     */
    fun species(row: MappedRow): Species {
        return Species(
            id = row[species.id]!!,
            commonName = row[taxon.commonName]!!,
            scientificName = row[taxon.scientificName]!!,
            minDepthMetres = row[species.minDepthMetres],
            maxDepthMetres = row[species.maxDepthMetres],
            maxLength = row[species.maxLength],
            maxWidth = row[species.maxWidth],
            iucnStatus = row[species.iucnStatus]?.let { IUCNStatus.fromCode(it) },
            distribution = row[species.distribution],
            bookPageNumber = row[species.bookPageNumber],
            description = row[species.description],
            extraInfo = row[species.extraInfo],
            symbolFilename = row[taxon.symbolFilename],
            mapImageId = row[species.mapImageId],
            costCategory = row[species.costCategory],
        )
    }

    /**
     * Returns the species_name entry for the device language, or falls back to the taxon's default
     * common name when there is none.
     */
    fun speciesName(species: Species): String {
        val cursor = db.rawQuery("""
            SELECT common_name
            FROM species_name
            WHERE taxon_id = ?
            AND language_code = ?
        """.trimIndent(), arrayOf(species.id.toString(), languageCode()))
        return cursor.use {
            if (cursor.moveToNext()) {
                cursor.getString(0)
            } else {
                species.commonName
            }
        }
    }

    /**
     * The device language as species_name.language_code holds it, e.g. "de"; search and display
     * both use it, so a species is found under the name it is shown with.
     */
    private fun languageCode() = Locale.getDefault().language.substring(0, 2)

    /**
     * Goes from the species' taxon id through the species_image link table to the image rows.
     */
    fun images(species: Species): List<ImageWithDescription> {
        return ColumnSet(image).select { i ->
            db.rawQuery("""
            SELECT $i
            FROM image, species_image
            WHERE image.id = species_image.image_id
            AND species_image.taxon_id = ?
        """.trimIndent(), arrayOf(species.id.toString()))
        }.map { image(it) }
    }

    /**
     * Unlike species(id) and taxon(id), this throws NoSuchElementException when no image has the
     * id.
     */
    fun image(id: Long): ImageWithDescription {
        return ColumnSet(image)
            .select { i ->
            db.rawQuery("""
            SELECT $i
            FROM image
            WHERE image.id = ?
        """.trimIndent(), arrayOf(id.toString()))
        }
        .map { image(it) }
        .first()
    }

    fun image(row: MappedRow): ImageWithDescription {
        return ImageWithDescription(
            id = row[image.id]!!,
            filename = row[image.filename]!!,
            description = row[image.description],
        )
    }

    /**
     * The rank is lowercased to match the stored text, and taxon(row) uppercases it again before
     * calling valueOf.
     */
    fun taxa(rank: TaxonRank): List<Taxon> {
        return ColumnSet(taxon)
            .select { t ->
            db.rawQuery("""
            SELECT $t
            FROM taxon
            WHERE rank = ?
        """.trimIndent(), arrayOf(rank.toString().lowercase()))
        }.map { taxon(it) }
    }

    fun taxa(parent: Taxon): List<Taxon> {
        return ColumnSet(taxon)
            .select { t ->
                db.rawQuery("""
            SELECT $t
            FROM taxon
            WHERE parent_id = ?
        """.trimIndent(), arrayOf(parent.id.toString()))
        }.map { taxon(it) }
    }

    fun taxon(id: Long): Taxon? {
        return ColumnSet(taxon)
            .select() { t ->
            db.rawQuery("""
            SELECT $t
            FROM taxon
            WHERE id = ?
        """.trimIndent(), arrayOf(id.toString()))
        }
        .map { taxon(it) }
        .firstOrNull()
    }

    /**
     * Null scientific names and symbol filenames become empty strings. The uppercased rank text
     * must name a TaxonRank constant, or valueOf throws.
     */
    fun taxon(row: MappedRow) = Taxon(
        id = row[taxon.id]!!,
        commonName = row[taxon.commonName]!!,
        scientificName = row[taxon.scientificName] ?: "",
        symbolFilename = row[taxon.symbolFilename] ?: "",
        rank = TaxonRank.valueOf(row[taxon.rank]!!.uppercase()),
    )

    /**
     * The recursive CTE starts at the taxon itself and keeps adding rows whose parent_id is
     * already collected. A genus with two species children gives 2, and a species counts itself as
     * 1.
     */
    fun speciesCount(taxon: Taxon): Int {
        val cursor = db.rawQuery("""
            WITH RECURSIVE descendants(id, rank) AS (
                SELECT id, rank FROM taxon WHERE id = ?
                UNION ALL
                SELECT taxon.id, taxon.rank FROM taxon, descendants WHERE parent_id = descendants.id
            )
            SELECT count(*)
            FROM descendants
            WHERE rank = 'species'
        """, arrayOf(taxon.id.toString()))
        return cursor.use {
            // count(*) always returns one row, so the result of moveToNext needs no check.
            cursor.moveToNext()
            cursor.getInt(0)
        }
    }

    /**
     * Each result reuses species(row), so it wraps a full Species.
     */
    fun speciesOfInterest(): List<SpeciesOfInterest> {
        return ColumnSet(speciesOfInterest, species, taxon)
            .select { c ->
            db.rawQuery("""
            SELECT $c
            FROM species_of_interest, species, taxon
            WHERE species_of_interest.taxon_id = taxon.id
            AND species.taxon_id = taxon.id
        """.trimIndent(), emptyArray())
        }.map { SpeciesOfInterest(species(it)) }
    }

    companion object {
        private var instance = Lazy<GuideDatabase>()

        fun getInstance(context: Context): GuideDatabase {
            return instance.get { GuideDatabase(context) }
        }
    }
}
