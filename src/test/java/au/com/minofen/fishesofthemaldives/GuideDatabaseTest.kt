/*
 * Reads the bundled guide database directly, with no activity involved. It covers the group,
 * family and species hierarchy, every column of one species, the name search with its ordering and
 * locale handling, the fallback of a localized name, and null for unknown ids. The instance comes
 * from GuideDatabase.getInstance and is shared by the tests, which only read from it.
 */
package au.com.minofen.fishesofthemaldives

import au.com.minofen.fishesofthemaldives.data.GuideDatabase
import au.com.minofen.fishesofthemaldives.data.IUCNStatus
import au.com.minofen.fishesofthemaldives.data.Species
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GuideDatabaseTest {
    private val guide = GuideDatabase.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun groupsHoldFamiliesAndFamiliesHoldSpecies() {
        // taxa gives a taxon's child taxa, and species gives the species of a family, each in the
        // order shown.
        val sharks = guide.taxon(10)!!
        assertEquals(listOf("Requiem Sharks", "Zebra Sharks"), guide.taxa(sharks).map { it.commonName })
        assertEquals(listOf("Grey Reef Shark", "Whitetip Reef Shark"),
            guide.species(guide.taxon(100)!!).map { it.commonName })
        assertEquals(5, guide.speciesCount(guide.taxon(1)!!))
    }

    @Test
    fun speciesIsReadFromEveryColumn() {
        val species = guide.species(1000)!!
        assertEquals(Species(1000, "Grey Reef Shark", "Carcharhinus amblyrhynchos", 0, 280, 2550, null,
            IUCNStatus.ENDANGERED, "IP", 42, null, null, "shark-shape.png", 8, "free"),
            species.copy(description = null, extraInfo = null))
        assertTrue(species.description!!.startsWith("The *grey reef shark* is"))
        assertEquals("Other names: Black-vee whaler\nBehaviour: Curious; may approach divers closely",
            species.extraInfo)
        // A species' images come back ordered by id, and an image may have no description.
        assertEquals(listOf(1L, 2L, 3L), guide.images(species).map { it.id })
        assertEquals(null, guide.image(3).description)
    }

    @Test
    fun searchMatchesBothNamesEarlierMatchesFirst() {
        // The result is ranked, not sorted by id: 1101 comes before 1000.
        assertEquals(listOf(1101L, 1000L, 1001L), guide.speciesIDs("Reef"))
        // "Triangular..." starts with it; "Triaenodon" is the start of a scientific name
        assertEquals(listOf(2110L, 1001L), guide.speciesIDs(" tri "))
        // the localized name counts too, in the device's language
        assertEquals(listOf(2000L), guide.speciesIDs("moray eel"))
        // The default locale is process-wide, so it is restored in finally even when the assertion
        // fails; otherwise later tests would search and name in German.
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMAN)
            assertEquals(listOf(2000L), guide.speciesIDs("riesenmur"))
        } finally {
            Locale.setDefault(locale)
        }
        // A query made only of spaces finds nothing rather than every species.
        assertEquals(emptyList<Long>(), guide.speciesIDs("  "))
    }

    @Test
    fun speciesNameFallsBackToTheTaxonName() {
        assertEquals("Giant Moray Eel", guide.speciesName(guide.species(2000)!!))
        assertEquals("Grey Reef Shark", guide.speciesName(guide.species(1000)!!))
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRENCH)
            // Under French the name differs from the English one, so speciesName follows the
            // default locale at the time of the call.
            assertEquals("Giant Moray", guide.speciesName(guide.species(2000)!!))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun unknownIdsGiveNull() {
        // 99 matches no species and no taxon, and the lookups return null rather than throwing.
        assertNull(guide.species(99))
        assertNull(guide.taxon(99))
    }
}
