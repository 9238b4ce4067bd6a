/*
 * Checks the local database's seeded tables and the state its setters keep: the country list and
 * dialing-code lookup, the colour palette with its single selection, per-type colour preferences,
 * and stored verses with their selection flags. Each test builds its own ChasingSacredDatabase on
 * the Robolectric application. Within a test the checks depend on call order, because each setter
 * changes rows that later getters read.
 */
package app.database

import org.robolectric.RuntimeEnvironment
import com.evmedor.sacred.model.bible.VerseFromNetBible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChasingSacredDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built on the application that the Robolectric runner sets up for the test.
     */
    private val db = ChasingSacredDatabase(context)

    @Test
    fun countryPickerListsSeededCountriesWithCodesAndFlags() {
        val countries = db.getAllCountries()
        // 228 is the seeded row count, so any change to the seed data must change this number.
        assertEquals(228, countries.size)
        val india = countries.first { it.countryName == "India" }
        assertEquals("+91", india.countryCode)
        // The flag name is built from the row's id, so the drawables must include one ic_flag_
        // resource for each id.
        assertEquals("ic_flag_${india.countryId}", india.countryFlag)
        // Every flag name the picker looks up by name resolves to a drawable.
        countries.forEach {
            // getIdentifier returns 0 when no resource has the name; the flag name is passed as
            // the message so a failure shows which row it was.
            assertNotEquals(it.countryFlag, 0, context.resources.getIdentifier(it.countryFlag, "drawable", context.packageName))
        }
        // Looking up India's code gives India's id back, so the lookup and the list agree.
        assertEquals(india.countryId, db.getCountryId("+91"))
    }

    @Test
    fun unknownOrMissingDialingCodeFallsBackToUnitedStates() {
        // A code that no row has and a null code both give the same fallback id, 216.
        assertEquals(216, db.getCountryId("+999"))
        assertEquals(216, db.getCountryId(null))
        // "+1" is shared by many rows: the last one wins.
        assertEquals(db.getAllCountries().last { it.countryCode == "+1" }.countryId, db.getCountryId("+1"))
    }

    @Test
    fun colourPaletteKeepsExactlyOneSelection() {
        val colors = db.getAllColors()
        assertEquals(11, colors.size)
        assertEquals(listOf("#ececec"), colors.filter { it.isSelected == true }.map { it.color })
        db.selectColor("#aecbfa")
        assertEquals("#aecbfa", db.getSelectedColor())
        // The index is the selected colour's position in getAllColors, so #aecbfa is expected at
        // position 4 of the 11.
        assertEquals(4, db.getSelectedColorIndex())
        // Selecting a new colour clears the old mark, leaving exactly one selected row.
        assertEquals(1, db.getAllColors().count { it.isSelected == true })
        // A hex matching no row leaves nothing selected: the defaults come back.
        db.selectColor("#000000")
        // With no row selected, the getters give #e8eaed and index 0, not the seeded selection
        // #ececec.
        assertEquals("#e8eaed", db.getSelectedColor())
        assertEquals(0, db.getSelectedColorIndex())
    }

    @Test
    fun colourIsKeptPerNoteType() {
        // Before anything is saved, each type has its own default: #a7ffeb for bible, #d7aefb for
        // daily_devotional and #e8eaed for wallpaper.
        assertEquals("#a7ffeb", db.getColorForType("bible"))
        assertEquals("#e8eaed", db.getColorForType("wallpaper"))
        db.saveColorPref("bible", "#f28b82")
        db.saveColorPref("chapter", "#fff475")
        // Saving twice for one type keeps only the last value, and saving for one type leaves the
        // others untouched.
        db.saveColorPref("bible", "#ccff90")
        assertEquals("#ccff90", db.getColorForType("bible"))
        assertEquals("#fff475", db.getColorForType("chapter"))
        assertEquals("#d7aefb", db.getColorForType("daily_devotional"))
        // Clearing removes every saved choice, so each type falls back to its default.
        db.clearColorPrefs()
        assertEquals("#a7ffeb", db.getColorForType("bible"))
    }

    @Test
    fun verseSelectionIsKeptUntilTheVersesAreReplaced() {
        db.insertVerses(arrayListOf(verse("1", "In the beginning"), verse("2", "And the earth"), verse("3", "And God said")))
        // The second argument sets the flag: 1 selects and 0 clears, so verse 3 ends up
        // unselected.
        db.updateSelectedVerse("2", 1)
        db.updateSelectedVerse("3", 1)
        db.updateSelectedVerse("3", 0)
        assertEquals(listOf("2"), db.getSelectedVerses().map { it.verse })
        // An empty list keeps the verses and their selection.
        db.insertVerses(arrayListOf())
        assertEquals(3, db.getAllVerses().size)
        assertEquals(listOf("2"), db.getSelectedVerses().map { it.verse })
        // A new chapter replaces them all, unselected.
        db.insertVerses(arrayListOf(verse("1", "Blessed is the man")))
        assertEquals(listOf("Blessed is the man"), db.getAllVerses().map { it.text })
        assertTrue(db.getSelectedVerses().isEmpty())
    }

    /**
     * Builds a verse row with only number, text and title set; every row shares the Genesis title.
     */
    private fun verse(number: String, text: String) = VerseFromNetBible().apply {
        verse = number
        this.text = text
        title = "Genesis"
    }
}
