// Stand-in for the app's Bible data: the book list, the chapters of each book and the public
// passage service, read from the small data file /stubs/server/bible.json (a few short chapters).
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class BibleChapter(val title: String, val verses: List<String>)

class BibleBook(
    @SerializedName("book_id") val id: Int,
    val title: String,
    @SerializedName("newtestament") val newTestament: Int,
    val chapters: List<BibleChapter>,
) {
    /** The id a bookmark of one chapter is kept under, e.g. 43002 for John 2. */
    fun uniqueId(chapter: Int) = (id * 1000 + chapter).toString()
}

class Bible(val books: List<BibleBook>) {

    fun book(id: String) = books.find { it.id.toString() == id }

    /** The book and chapter number of a chapter's uniqueId, or null when there is no such chapter. */
    fun chapter(uniqueId: String): Pair<BibleBook, Int>? {
        val n = uniqueId.toIntOrNull() ?: return null
        val book = book((n / 1000).toString()) ?: return null
        return if (n % 1000 in 1..book.chapters.size) book to n % 1000 else null
    }

    /**
     * Every verse of the chapters named by a reference such as "John+1-21", "John 1-21" or "John 2":
     * [{bookname, chapter, verse, text, title}], the title given on a chapter's first verse only.
     * Chapters past the end of the book are skipped; an unknown book gives [].
     */
    fun passage(reference: String?): JsonArray {
        val result = JsonArray()
        val match = REFERENCE.matchEntire(reference.orEmpty().trim()) ?: return result
        val name = match.groupValues[1].replace('+', ' ').trim()
        val book = books.find { it.title.equals(name, ignoreCase = true) } ?: return result
        val from = match.groupValues[2].toInt()
        val to = match.groupValues[3].toIntOrNull() ?: from
        for (chapter in from..minOf(to, book.chapters.size)) {
            if (chapter < 1) continue
            book.chapters[chapter - 1].verses.forEachIndexed { i, text ->
                result.add(JsonObject().apply {
                    addProperty("bookname", book.title)
                    addProperty("chapter", chapter.toString())
                    addProperty("verse", (i + 1).toString())
                    addProperty("text", text)
                    addProperty("title", if (i == 0) book.chapters[chapter - 1].title else "")
                })
            }
        }
        return result
    }

    companion object {
        private val REFERENCE = Regex("""(.+?)[+\s]+(\d+)(?:\s*-\s*(\d+))?""")

        fun load(): Bible {
            val text = Bible::class.java.getResourceAsStream("/stubs/server/bible.json")!!
                .reader().use { it.readText() }
            return Gson().fromJson(text, Bible::class.java)
        }
    }
}
