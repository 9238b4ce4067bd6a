/*
 * Keeps the app's local SQLite store: one helper class creates seven tables on first open, seeds
 * the country and color tables, and offers read and write methods for verses, colors, per-type
 * color preferences, countries and comments. Readers take readableDatabase, walk a cursor into
 * model objects and return an ArrayList that is empty when no rows match. Most writers take
 * writableDatabase, fill ContentValues and close the handle in a finally block. The selected color
 * is shared state in the Colors table's IsSelected column, which selectColor writes and
 * getAllColors, getSelectedColor and getSelectedColorIndex read. Comment edits and deletes find
 * their row through getAllComments, so their position arguments follow that method's
 * UpdatedDate-descending order. Write methods catch their own exceptions and either log or drop
 * them, while the list readers have no try block and let errors reach the caller.
 */
package app.database

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.facebook.auth.AppLog
import app.facebook.auth.displayNameOrDefault
import app.facebook.auth.emailOrDefault
import app.facebook.auth.emptyIfNull
import app.facebook.auth.nameOrAnonymous
import com.evmedor.sacred.model.Color
import com.evmedor.sacred.model.Comment
import com.evmedor.sacred.model.Country
import com.evmedor.sacred.model.bible.VerseFromNetBible

/**
 * SQLiteOpenHelper subclass bound to the file named by DATABASE_NAME at DATABASE_VERSION; the
 * framework calls onCreate the first time a handle is requested for a file that does not exist
 * yet. The lint suppression covers the upper-case local names used for the CREATE statements in
 * onCreate.
 */
@Suppress("LocalVariableName")
class ChasingSacredDatabase(context: Context) : SQLiteOpenHelper(
        context, DATABASE_NAME, null,
        DATABASE_VERSION
) {

    /**
     * Builds each CREATE TABLE statement from the companion constants, runs all seven, then seeds
     * countries and colors. The seeding must follow the CREATE statements because its INSERTs
     * target those tables. SQLiteOpenHelper runs this only for a new database file, so the seed
     * rows are written on a fresh install or after the file is deleted, not on later opens.
     */
    @SuppressLint("Recycle")
    override fun onCreate(db: SQLiteDatabase) {
        // CountryId is a plain INTEGER with no key or unique constraint, so row identity rests
        // only on the seed data in insertCountries; the other four columns are free text, and the
        // dial code keeps its leading plus sign.
        val CREATE_TABLE_COUNTRY =
                ("CREATE TABLE $TABLE_COUNTRY ($COUNTRY_Id INTEGER , " +
                        "$COUNTRY_CODE TEXT, $COUNTRY_NAME TEXT, $COUNTRY_FLAG TEXT, $COUNTRY_CURRENCY TEXT);")

        // Id is the INTEGER PRIMARY KEY and IsSelected holds 1 for the chosen row and 0 for the
        // rest; getSelectedColorIndex turns Id into a zero-based index by subtracting one, so the
        // seed ids 1 to 11 map to indexes 0 to 10.
        val CREATE_COLOR_TABLE =
                ("CREATE TABLE $TABLE_COLORS ($COLORS_ID INTEGER PRIMARY KEY, $COLORS_COLOR_HEX TEXT, " +
                        "$COLORS_IS_SELECTED INTEGER);")

        // One row per content type: saveColorPref fills Id from getTypeId, so the primary key, not
        // the Type text, decides which row a later save replaces. Type holds the name that
        // getColorForType searches on, and Color holds a hex string.
        val CREATE_COLOR_PREF_TABLE =
            ("CREATE TABLE $TABLE_COLOR_PREF ($COLOR_PREF_ID INTEGER PRIMARY KEY ,$COLOR_PREF_TYPE_NAME TEXT, $COLOR_PREF_TYPE_COLOR TEXT);")

        // CommentId is a TEXT primary key, which lets insertFirebaseComments use CONFLICT_REPLACE
        // as an upsert keyed by the comment's id. Every column is TEXT, including the created and
        // updated times, so the ORDER BY on UpdatedDate in getAllComments compares strings.
        val CREATE_COMMENTS_TABLE =
                ("CREATE TABLE $TABLE_COMMENTS ($COMMENT_ID TEXT PRIMARY KEY, $COMMENT TEXT, $COMMENT_TYPE TEXT, $COMMENT_UNIQUE_ID TEXT, " +
                        "$COMMENT_USER_TYPE TEXT, $COMMENT_CREATED_TIME TEXT, $COMMENT_UPDATED_TIME TEXT, $COMMENT_USER_ID TEXT, " +
                        "$COMMENT_USER_FN TEXT, $COMMENT_USER_LN TEXT, $COMMENT_USER_EMAIL TEXT);")

        // Shares its first eleven column names with the Comments table and adds five TEXT columns
        // for like state, count, view type, expansion and paging; CommentId is again the primary
        // key.
        val CREATE_NEW_COMMENTS_TABLE =
                ("CREATE TABLE $TABLE_NEW_COMMENTS ($NEW_COMMENT_ID TEXT PRIMARY KEY, $NEW_COMMENT TEXT, $NEW_COMMENT_TYPE TEXT, " +
                        "$NEW_COMMENT_UNIQUE_ID TEXT, $NEW_COMMENT_USER_TYPE TEXT, $NEW_COMMENT_CREATED_TIME TEXT, $NEW_COMMENT_UPDATED_TIME TEXT, " +
                        "$NEW_COMMENT_USER_ID TEXT, $NEW_COMMENT_USER_FN TEXT, $NEW_COMMENT_USER_LN TEXT, $NEW_COMMENT_USER_EMAIL TEXT," +
                        "$NEW_COMMENT_IS_LIKED TEXT,$NEW_COMMENT_TOTAL_COMMENTS TEXT,$NEW_COMMENT_VIEW_TYPE TEXT," +
                        "$NEW_COMMENT_IS_EXPANDED TEXT,$NEW_COMMENT_SHOULD_LOAD_MORE TEXT);")

        // Same layout for replies, keyed by ReplyId; several column names such as UniqueId,
        // UserType and shouldLoadMoreReplies are the same strings as in NewComments, which SQLite
        // accepts because column names only have to be distinct within one table.
        val CREATE_NEW_REPLY_TABLE =
                ("CREATE TABLE $TABLE_NEW_REPLY ($NEW_REPLY_ID TEXT PRIMARY KEY, $NEW_REPLY TEXT, $NEW_REPLY_TYPE TEXT, " +
                        "$NEW_REPLY_UNIQUE_ID TEXT, $NEW_REPLY_USER_TYPE TEXT, $NEW_REPLY_CREATED_TIME TEXT, $NEW_REPLY_UPDATED_TIME TEXT, " +
                        "$NEW_REPLY_USER_ID TEXT, $NEW_REPLY_USER_FN TEXT, $NEW_REPLY_USER_LN TEXT, $NEW_REPLY_USER_EMAIL TEXT," +
                        "$NEW_REPLY_IS_LIKED TEXT,$NEW_REPLY_TOTAL TEXT,$NEW_REPLY_VIEW_TYPE TEXT," +
                        "$NEW_REPLY_SHOULD_LOAD_MORE TEXT);")

        // VerseId is the TEXT primary key and IsSelected defaults to 0, so rows written by
        // insertVerses, which never sets that column, start unselected.
        val CREATE_VERSES_TABLE =
            ("CREATE TABLE $TABLE_VERSES ($VERSE_ID TEXT PRIMARY KEY, $VERSE TEXT, $VERSE_TITLE TEXT, $VERSE_IS_SELECTED INTEGER DEFAULT 0);")


        // None of the tables declare foreign keys, so the order among these CREATE calls is free;
        // only the two seed calls below depend on their tables already existing.
        db.execSQL(CREATE_TABLE_COUNTRY)
        db.execSQL(CREATE_COLOR_TABLE)
        db.execSQL(CREATE_COLOR_PREF_TABLE)
        db.execSQL(CREATE_COMMENTS_TABLE)
        db.execSQL(CREATE_NEW_COMMENTS_TABLE)
        db.execSQL(CREATE_NEW_REPLY_TABLE)
        db.execSQL(CREATE_VERSES_TABLE)
        // Each seed helper runs its own transaction and catches its own errors, so a failure in
        // one is logged without stopping the other or aborting onCreate.
        insertCountries(db)
        insertColors(db)
    }

    /**
     * Empty body: when DATABASE_VERSION is raised above the version stored in an existing file,
     * SQLiteOpenHelper calls this instead of onCreate, and with nothing here the existing tables
     * and rows stay exactly as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Writes 228 fixed rows with ids 1 to 228, each carrying a dial code, a display name, a flag
     * name made of ic_flag_ plus the same number as the id, and a currency symbol or abbreviation.
     * Because CountryId has no key constraint, running this on a table that already holds the seed
     * appends a second copy of every row instead of failing.
     */
    fun insertCountries(db: SQLiteDatabase) {
        /* insert country */
        try {
            // The transaction makes the seed all or nothing: endTransaction in the finally block
            // keeps the rows only if setTransactionSuccessful was reached, so an error on any one
            // INSERT discards this batch.
            db.beginTransaction()
            // Kotlin resolves the backslash-u escape inside the string literal, so SQLite receives
            // the character itself; the other rows embed their symbols directly.
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (1, '+93','Afghanistan', 'ic_flag_1' , '\u060B');")
            // A dollar sign followed by a quote is not a Kotlin string template, so it is stored
            // as the literal character; a letter straight after the dollar sign would instead be
            // read as a template and substituted. The code '+236' here is also used by row 41, so
            // a lookup by code can match both.
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (2, '+236','African Union', 'ic_flag_2' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (3, '+355','Albania', 'ic_flag_3' , 'Lek');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (4, '+213','Algeria', 'ic_flag_4' , 'دج');")
            // '+1' is shared by many rows, among them 5, 8, 10, 216 and 217, so getCountryId for
            // '+1' returns just one of several ids.
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (5, '+1','American Samoa', 'ic_flag_5' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (6, '+376','Andorra', 'ic_flag_6' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (7, '+244','Angola', 'ic_flag_7' , 'Kz');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (8, '+1','Anguilla', 'ic_flag_8' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (9, '+672','Antarctica', 'ic_flag_9' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (10, '+1','Antigua and Barbuda', 'ic_flag_10' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (11, '+54','Argentina', 'ic_flag_11' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (12, '+374','Armenia', 'ic_flag_12' , 'դր');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (13, '+297','Aruba', 'ic_flag_13' , 'ƒ');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (14, '+61','Australia', 'ic_flag_14' , 'AUD');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (15, '+43','Austria', 'ic_flag_15' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (16, '+994','Azerbaijan', 'ic_flag_16' , 'ман');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (17, '+1','Bahamas', 'ic_flag_17' , 'B$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (18, '+973','Bahrain', 'ic_flag_18' , '.د.ب');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (19, '+880','Bangladesh', 'ic_flag_19' , '৳');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (20, '+1','Barbados', 'ic_flag_20' , 'Bds$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (21, '+375','Belarus', 'ic_flag_21' , 'Br');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (22, '+32','Belgium', 'ic_flag_22' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (23, '+501','Belize', 'ic_flag_23' , 'BZ$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (24, '+229','Benin', 'ic_flag_24' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (25, '+1','Bermuda', 'ic_flag_25' , 'BD$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (26, '+975','Bhutan', 'ic_flag_26' , 'Nu.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (27, '+591','Bolivia', 'ic_flag_27' , 'Bs.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (28, '+387','Bosnia and Herzegovina', 'ic_flag_28' , 'KM');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (29, '+267','Botswana', 'ic_flag_29' , 'P');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (30, '+55','Brazil', 'ic_flag_30' , 'R$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (31, '+1','British Virgin Islands', 'ic_flag_31' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (32, '+673','Brunei', 'ic_flag_32' , 'B$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (33, '+359','Bulgaria', 'ic_flag_33' , 'лв.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (34, '+226','Burkina Faso', 'ic_flag_34' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (35, '+257','Burundi', 'ic_flag_35' , 'FBu');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (36, '+855','Cambodia', 'ic_flag_36' , '៛');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (37, '+237','Cameroon', 'ic_flag_37' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (38, '+1','Canada', 'ic_flag_38' , 'C$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (39, '+238','Cape Verde', 'ic_flag_39' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (40, '+1','Cayman Islands', 'ic_flag_40' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (41, '+236','Central African Republic', 'ic_flag_41' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (42, '+235','Chad', 'ic_flag_42' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (43, '+56','Chile', 'ic_flag_43' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (44, '+86','China', 'ic_flag_44' , '¥');")
            // The spaces around 'Colombia' sit outside the quoted SQL literal, so the stored name
            // has none.
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (45, '+57', 'Colombia' , 'ic_flag_45' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (46, '+269','Comoros', 'ic_flag_46' , 'CF');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (47, '+682','Cook Islands', 'ic_flag_47' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (48, '+506','Costa Rica', 'ic_flag_48' , '₡');")
            // The name is written without an apostrophe; a single quote inside these SQL literals
            // would end the string early, so any value containing one has to write it as two
            // quotes.
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (49, '+225','Cote d Ivoire', 'ic_flag_49' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (50, '+385','Croatia', 'ic_flag_50' , 'kn');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (51, '+53','Cuba', 'ic_flag_51' , '₱');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (52, '+357','Cyprus', 'ic_flag_52' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (53, '+420','Czech Republic', 'ic_flag_53' , 'Kč');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (54, '+45','Denmark', 'ic_flag_54' , 'kr.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (55, '+253','Djibouti', 'ic_flag_55' , 'Fdj');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (56, '+1','Dominica', 'ic_flag_56' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (57, '+1','Dominican Republic', 'ic_flag_57' , 'RD$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (58, '+593','Ecuador', 'ic_flag_58' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (59, '+20','Egypt', 'ic_flag_59' , 'ج.م');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (60, '+503','El Salvador', 'ic_flag_60' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (61, '+44','England', 'ic_flag_61' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (62, '+240','Equatorial Guinea', 'ic_flag_62' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (63, '+291','Eritrea', 'ic_flag_63' , 'Nfk');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (64, '+372','Estonia', 'ic_flag_64' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (65, '+251','Ethiopia', 'ic_flag_65' , 'Br');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (66, '+1','European Union', 'ic_flag_66' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (67, '+298','Faroe Islands', 'ic_flag_67' , 'kr');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (68, '+679','Fiji', 'ic_flag_68' , 'FJ$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (69, '+358','Finland', 'ic_flag_69' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (70, '+33','France', 'ic_flag_70' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (71, '+241','Gabon', 'ic_flag_71' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (72, '+220','Gambia', 'ic_flag_72' , 'D');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (73, '+995','Georgia', 'ic_flag_73' , 'GEL');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (74, '+49','Germany', 'ic_flag_74' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (75, '+233','Ghana', 'ic_flag_75' , 'GH₵');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (76, '+350','Gibraltar', 'ic_flag_76' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (77, '+30','Greece', 'ic_flag_77' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (78, '+299','Greenland', 'ic_flag_78' , 'kr.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (79, '+1','Grenada', 'ic_flag_79' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (80, '+590','Guadeloupe', 'ic_flag_80' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (81, '+1','Guam', 'ic_flag_81' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (82, '+502','Guatemala', 'ic_flag_82' , 'Q');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (83, '+44','Guernsey', 'ic_flag_83' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (84, '+224','Guinea', 'ic_flag_84' , 'FG');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (85, '+245','Guinea-Bissau', 'ic_flag_85' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (86, '+592','Guyana', 'ic_flag_86' , 'G$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (87, '+509','Haiti', 'ic_flag_87' , 'G');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (88, '+504','Honduras', 'ic_flag_88' , 'L');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (89, '+852','Hong Kong', 'ic_flag_89' , 'HK$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (90, '+36','Hungary', 'ic_flag_90' , 'Ft');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (91, '+354','Iceland', 'ic_flag_91' , 'kr.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (92, '+91','India', 'ic_flag_92' , 'INR');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (93, '+62','Indonesia', 'ic_flag_93' , 'Rp');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (94, '+98','Iran', 'ic_flag_94' , '﷼');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (95, '+964','Iraq', 'ic_flag_95' , 'ع.د');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (96, '+353','Ireland', 'ic_flag_96' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (97, '+44','Isle of Man', 'ic_flag_97' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (98, '+972','Israel', 'ic_flag_98' , '₪');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (99, '+39','Italy', 'ic_flag_99' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (100, '+1','Jamaica', 'ic_flag_100' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (101, '+81','Japan', 'ic_flag_101' , '¥');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (102, '+44','Jersey', 'ic_flag_102' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (103, '+962','Jordan', 'ic_flag_103' , 'JD');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (104, '+7','Kazakhstan', 'ic_flag_104' , '₸');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (105, '+254','Kenya', 'ic_flag_105' , 'KSh');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (106, '+686','Kiribati', 'ic_flag_106' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (107, '+383','Kosovo', 'ic_flag_107' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (108, '+965','Kuwait', 'ic_flag_108' , 'د.ك');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (109, '+996','Kyrgyzstan', 'ic_flag_109' , 'KGS');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (110, '+856','Laos', 'ic_flag_110' , '₭');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (111, '+371','Latvia', 'ic_flag_111' , 'Ls');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (112, '+961','Lebanon', 'ic_flag_112' , 'ل.ل.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (113, '+266','Lesotho', 'ic_flag_113' , 'L');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (114, '+231','Liberia', 'ic_flag_114' , 'L$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (115, '+218','Libya', 'ic_flag_115' , 'ل.د');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (116, '+423','Liechtenstein', 'ic_flag_116' , 'CHF');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (117, '+370','Lithuania', 'ic_flag_117' , 'Lt');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (118, '+352','Luxembourg', 'ic_flag_118' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (119, '+853','Macao', 'ic_flag_119' , 'MOP$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (120, '+389','Macedonia', 'ic_flag_120' , 'ден');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (121, '+261','Madagascar', 'ic_flag_121' , 'MGA');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (122, '+265','Malawi', 'ic_flag_122' , 'MK');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (123, '+60','Malaysia', 'ic_flag_123' , 'RM');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (124, '+960','Maldives', 'ic_flag_124' , 'MRf');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (125, '+223','Mali', 'ic_flag_125' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (126, '+356','Malta', 'ic_flag_126' , 'Lm');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (127, '+692','Marshall Islands', 'ic_flag_127' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (128, '+596','Martinique', 'ic_flag_128' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (129, '+222','Mauritania', 'ic_flag_129' , 'UM');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (130, '+230','Mauritius', 'ic_flag_130' , 'Rs');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (131, '+52','Mexico', 'ic_flag_131' , 'Mex$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (132, '+691','Micronesia', 'ic_flag_132' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (133, '+373','Moldova', 'ic_flag_133' , 'MDL');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (134, '+377','Monaco', 'ic_flag_134' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (135, '+976','Mongolia', 'ic_flag_135' , '₮');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (136, '+382','Montenegro', 'ic_flag_136' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (137, '+1','Montserrat', 'ic_flag_137' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (138, '+212','Morocco', 'ic_flag_138' , 'MAD');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (139, '+258','Mozambique', 'ic_flag_139' , 'MT');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (140, '+95','Myanmar (Burma)', 'ic_flag_140' , 'K');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (141, '+264','Namibia', 'ic_flag_141' , 'N$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (142, '+674','Nauru', 'ic_flag_142' , 'AUD');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (143, '+977','Nepal', 'ic_flag_143' , 'Rs.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (144, '+31','Netherlands', 'ic_flag_144' , 'ƒ');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (145, '+687','New Caledonia', 'ic_flag_145' , '₣');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (146, '+64','New Zealand', 'ic_flag_146' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (147, '+505','Nicaragua', 'ic_flag_147' , 'C$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (148, '+227','Niger', 'ic_flag_148' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (149, '+234','Nigeria', 'ic_flag_149' , '₦');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (150, '+850','North Korea', 'ic_flag_150' , '₩');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (151, '+90','Northern Cyprus', 'ic_flag_151' , 'TL');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (152, '+44','Northern Ireland', 'ic_flag_152' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (153, '+47','Norway', 'ic_flag_153' , 'kr');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (154, '+968','Oman', 'ic_flag_154' , 'ر.ع.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (155, '+92','Pakistan', 'ic_flag_155' , 'Rs');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (156, '+680','Palau', 'ic_flag_156' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (157, '+970','Palestine', 'ic_flag_157' , 'JD');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (158, '+507','Panama', 'ic_flag_158' , 'B/.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (159, '+675','Papua New Guinea', 'ic_flag_159' , 'K');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (160, '+595','Paraguay', 'ic_flag_160' , '₲');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (161, '+51','Peru', 'ic_flag_161' , 'S/.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (162, '+63','Philippines', 'ic_flag_162' , '₱');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (163, '+48','Poland', 'ic_flag_163' , 'zł');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (164, '+351','Portugal', 'ic_flag_164' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (165, '+1','Puerto Rico', 'ic_flag_165' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (166, '+974','Qatar', 'ic_flag_166' , 'ر.ق');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (167, '+262','Reunion', 'ic_flag_167' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (168, '+40','Romania', 'ic_flag_168' , 'lei');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (169, '+7','Russia', 'ic_flag_169' , 'RUруб');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (170, '+250','Rwanda', 'ic_flag_170' , 'RF');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (171, '+1','Saint Lucia', 'ic_flag_171' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (172, '+685','Samoa', 'ic_flag_172' , 'WS$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (173, '+378','San Marino', 'ic_flag_173' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (174, '+239','Sao Tome and Principe', 'ic_flag_174' , 'Db');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (175, '+966','Saudi Arabia', 'ic_flag_175' , 'ر.س');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (176, '+44','Scotland', 'ic_flag_176' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (177, '+221','Senegal', 'ic_flag_177' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (178, '+381','Serbia', 'ic_flag_178' , 'din');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (179, '+248','Seychelles', 'ic_flag_179' , 'SRe');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (180, '+232','Sierra Leone', 'ic_flag_180' , 'Le');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (181, '+65','Singapore', 'ic_flag_181' , 'S$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (182, '+421','Slovakia', 'ic_flag_182' , 'Sk');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (183, '+386','Slovenia', 'ic_flag_183' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (184, '+677','Solomon Islands', 'ic_flag_184' , 'SI$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (185, '+252','Somalia', 'ic_flag_185' , 'Sh.So.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (186, '+252','Somaliland', 'ic_flag_186' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (187, '+27','South Africa', 'ic_flag_187' , 'R');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (188, '+82','South Korea', 'ic_flag_188' , '₩');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (189, '+34','Spain', 'ic_flag_189' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (190, '+94','Sri Lanka', 'ic_flag_190' , 'Rs');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (191, '+1','St Kitts and Nevis', 'ic_flag_191' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (192, '+1','St Vincent and the Grenadines', 'ic_flag_192' , 'EC$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (193, '+249','Sudan', 'ic_flag_193' , 'ج.س.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (194, '+597','Suriname', 'ic_flag_194' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (195, '+268','Swaziland', 'ic_flag_195' , 'L');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (196, '+46','Sweden', 'ic_flag_196' , 'kr');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (197, '+41','Switzerland', 'ic_flag_197' , 'CHF');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (198, '+963','Syria', 'ic_flag_198' , '£S');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (199, '+886','Taiwan', 'ic_flag_199' , 'NT$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (200, '+992','Tajikistan', 'ic_flag_200' , 'TJS');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (201, '+255','Tanzania', 'ic_flag_201' , 'TSh');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (202, '+66','Thailand', 'ic_flag_202' , '฿');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (203, '+670','Timor-Leste', 'ic_flag_203' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (204, '+228','Togo', 'ic_flag_204' , 'franc');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (205, '+676','Tonga', 'ic_flag_205' , 'T$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (206, '+1','Trinidad and Tobago', 'ic_flag_206' , 'TT$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (207, '+216','Tunisia', 'ic_flag_207' , 'د.ت');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (208, '+90','Turkey', 'ic_flag_208' , 'TL');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (209, '+993','Turkmenistan', 'ic_flag_209' , 'T');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (210, '+1','Turks and Caicos Islands', 'ic_flag_210' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (211, '+688','Tuvalu', 'ic_flag_211' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (212, '+256','Uganda', 'ic_flag_212' , 'USh');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (213, '+380','Ukraine', 'ic_flag_213' , '₴');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (214, '+971','United Arab Emirates', 'ic_flag_214' , 'د.إ');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (215, '+44','United Kingdom', 'ic_flag_215' , '£');")
            // Row 216 is the id getCountryId starts from and returns when no row matches the
            // requested code or the lookup throws.
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (216, '+1','United States of America', 'ic_flag_216' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (217, '+1','United States Virgin Islands', 'ic_flag_217' , '$');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (218, '+598','Uruguay', 'ic_flag_218' , 'U');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (219, '+998','Uzbekistan', 'ic_flag_219' , 'UZS');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (220, '+678','Vanuatu', 'ic_flag_220' , 'VT');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (221, '+379','Vatican City', 'ic_flag_221' , '€');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (222, '+58','Venezuela', 'ic_flag_222' , 'Bs.');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (223, '+84','Vietnam', 'ic_flag_223' , '₫');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (224, '+44','Wales', 'ic_flag_224' , '£');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (225, '+212','Western Sahara', 'ic_flag_225' , 'MAD');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (226, '+967','Yemen', 'ic_flag_226' , '﷼');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (227, '+260','Zambia', 'ic_flag_227' , 'ZK');")
            db.execSQL("INSERT INTO $TABLE_COUNTRY ($COUNTRY_Id, $COUNTRY_CODE, $COUNTRY_NAME, $COUNTRY_FLAG, $COUNTRY_CURRENCY) VALUES (228, '+263','Zimbabwe', 'ic_flag_228' , 'Z$');")

            // Reached only after all 228 statements have run; an exception anywhere above jumps to
            // the catch, skips this call, and endTransaction then drops the whole batch.
            db.setTransactionSuccessful()

        } catch(e: Exception) {
            // The error is logged and not rethrown, so onCreate carries on and the Country table
            // can be left empty with no exception reaching the caller.
            AppLog.logWithTag(AppLog.TAG, "Database error: $e")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Seeds the palette with 11 rows, ids 1 to 11, of which only id 1 starts with IsSelected set,
     * using the same all-or-nothing transaction as insertCountries. Id is the primary key here, so
     * calling this on an already seeded table makes the first INSERT fail, the catch logs it, and
     * the transaction ends with no rows added.
     */
    fun insertColors(db: SQLiteDatabase) {
        /* insert color */
        try {
            db.beginTransaction()
            // Row 1 is the initial choice, so on a fresh database getSelectedColor returns
            // '#ececec' and getSelectedColorIndex returns 0 (Id 1 minus 1).
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (1,'#ececec',1);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (2,'#f28b82',0);")
            // This hex has an upper-case F; selectColor matches HexCode by exact text, so a caller
            // has to pass '#Fbbc04' with the same letter case to select this row.
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (3,'#Fbbc04',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (4,'#fff475',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (5,'#aecbfa',0);")
            // The hex values in rows 6, 7, 9 and 10 are the same strings getColorForType uses as
            // its per-type fallbacks for the inductive, bible, daily devotional and chapter types.
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (6,'#cbf0f8',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (7,'#a7ffeb',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (8,'#ccff90',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (9,'#d7aefb',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (10,'#fdcfe8',0);")
            db.execSQL("INSERT INTO $TABLE_COLORS ($COLORS_ID, $COLORS_COLOR_HEX, $COLORS_IS_SELECTED) VALUES (11,'#e6c9a8',0);")
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // As in insertCountries the failure is logged and not rethrown; with no rows,
            // getAllColors returns an empty list and getSelectedColor its default.
            AppLog.log("Database error in colors table : " + e)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads every Verses row in whatever order SQLite returns, since the query has no ORDER BY,
     * and maps each one to a VerseFromNetBible from its id, text, title and IsSelected integer. An
     * empty table gives an empty list. The cursor is closed on both branches, and with no try
     * block a query error reaches the caller.
     */
    @SuppressLint("Recycle")
    fun getAllVerses(): ArrayList<VerseFromNetBible> {
        val list: ArrayList<VerseFromNetBible> = ArrayList<VerseFromNetBible>()

        /* Query Select All verses  */
        val selectQuery = "SELECT * FROM $TABLE_VERSES"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        // moveToFirst is false for an empty result, so the loop is skipped and the cursor is
        // closed in the else branch instead.
        if (cursor != null && cursor.moveToFirst()) {
            // Steps with moveToNext until isAfterLast becomes true; removing the moveToNext at the
            // bottom of the body would keep the cursor on the first row forever.
            while (!cursor.isAfterLast) {
                // getColumnIndex looks columns up by name, so this mapping depends on the SELECT *
                // result keeping the names defined in the companion constants.
                val id = cursor.getString(cursor.getColumnIndex(VERSE_ID))
                val text = cursor.getString(cursor.getColumnIndex(VERSE))
                val title = cursor.getString(cursor.getColumnIndex(VERSE_TITLE))
                val isSelected = cursor.getInt(cursor.getColumnIndex(VERSE_IS_SELECTED))
                list.add(VerseFromNetBible(id,text, title,isSelected))
                cursor.moveToNext()
            }
            cursor.close()
        }else{
            cursor.close()
        }
        return list
    }

    /**
     * Replaces the whole Verses table with verseList: it deletes every row, then inserts one row
     * per element with CONFLICT_REPLACE, so a verse id repeated in the list keeps only the later
     * element. An empty list skips the delete and leaves the stored verses untouched. IsSelected
     * is not in the ContentValues, so after a replace every verse reads back with its default 0
     * and earlier selections are gone.
     */
    fun insertVerses(verseList: ArrayList<VerseFromNetBible>) {
        val db = writableDatabase
        try {
            /* check verse list has elements */
            if (verseList.isNotEmpty()) {
                // The delete sits behind the emptiness check, so an empty list never clears the
                // table.
                db.delete(TABLE_VERSES, null, null)
                val count = verseList.count()

                for (i in 0 until count) {
                    val contentValue = ContentValues()
                    // The element's verse field becomes the VerseId primary key, while its text
                    // and title go to the Verse and Title columns.
                    contentValue.put(VERSE_ID, verseList[i].verse)
                    contentValue.put(VERSE, verseList[i].text)
                    contentValue.put(VERSE_TITLE, verseList[i].title)
                    // No transaction wraps the loop, so if one insert throws, the catch ends it
                    // with the table already cleared and only the earlier elements stored.
                    db.insertWithOnConflict(TABLE_VERSES, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE)

                }
            }
        } catch (e: Exception) {
            AppLog.log("Error in insert : $e")
        } finally {
            // The handle is closed after the write; SQLiteOpenHelper opens a new one on the next
            // readableDatabase or writableDatabase access.
            if (db.isOpen) {
                db.close()
            }
        }
    }

    /**
     * Same cursor mapping as getAllVerses, limited to rows whose IsSelected is exactly 1; any
     * other stored value is treated as not selected and left out.
     */
    fun getSelectedVerses(): ArrayList<VerseFromNetBible> {
        val list: ArrayList<VerseFromNetBible> = ArrayList<VerseFromNetBible>()

        /* Query Select selected verses  */
        val selectQuery = "SELECT * FROM $TABLE_VERSES WHERE $VERSE_IS_SELECTED=1"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val id = cursor.getString(cursor.getColumnIndex(VERSE_ID))
                val text = cursor.getString(cursor.getColumnIndex(VERSE))
                val title = cursor.getString(cursor.getColumnIndex(VERSE_TITLE))
                val isSelected = cursor.getInt(cursor.getColumnIndex(VERSE_IS_SELECTED))
                list.add(VerseFromNetBible(id,text, title,isSelected))
                cursor.moveToNext()
            }
            cursor.close()
        }else{
            cursor.close()
        }
        return list
    }

    /**
     * Sets IsSelected on the one verse whose VerseId equals verseId; an unknown id updates zero
     * rows and raises nothing. getSelectedVerses lists a row only when the value is 1, so callers
     * pass 1 to select and 0 to clear. Errors from the update are dropped without a log, so the
     * caller cannot tell a failed write from a successful one.
     */
    fun updateSelectedVerse(verseId:String,isSelected:Int) {
        val db = writableDatabase
        try {
            val contentValue = ContentValues()
            contentValue.put(VERSE_IS_SELECTED, isSelected)
            // The WHERE clause spells the column as the literal text VerseId, which is the value
            // of VERSE_ID, so renaming that constant means changing this string too; verseId
            // itself is bound as a selection argument, so quotes inside an id do not break the
            // statement.
            db.update(TABLE_VERSES,contentValue, "VerseId=?", arrayOf(verseId))
        } catch (e: Exception) {

        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
    }



    //get all Colors
    @SuppressLint("Recycle")
    fun getAllColors(): ArrayList<Color> {
        // Builds the palette list in cursor order, each entry holding its hex string and a flag
        // that is true only when IsSelected equals 1. With the seed data that is 11 entries with
        // '#ececec' flagged until selectColor changes it; an empty table returns an empty list.
        val list: ArrayList<Color> = ArrayList<Color>()

        /* Query Select All  */
        val selectQuery = "SELECT * FROM $TABLE_COLORS"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val color = cursor.getString(cursor.getColumnIndex(COLORS_COLOR_HEX))
                val isSelected = cursor.getInt(cursor.getColumnIndex(COLORS_IS_SELECTED))

                // getSelectedColorIndex returns Id minus one, which lines up with positions in
                // this list only while rows come back in Id order.
                list.add(Color(color, isSelected == 1))
                cursor.moveToNext()
            }
            cursor.close()
        }else{
            cursor.close()
        }
        return list
    }

    /**
     * Returns the zero-based position of the selected color, computed as its Id minus one: with Id
     * 4 selected the result is 3. When no row is selected, or the query throws, the result is 0,
     * the same value as when Id 1 is selected, so callers cannot tell those cases apart. If
     * several rows were flagged, only the first one the cursor yields is used.
     */
    fun getSelectedColorIndex():Int{
        return try {
            var index = 0
            // Only the Id column is selected, and getColumnIndex then finds it by the name Id.
            val cursor = readableDatabase.rawQuery("SELECT $COLORS_ID FROM $TABLE_COLORS WHERE $COLORS_IS_SELECTED=1", null)
            if (cursor != null && cursor.moveToFirst()) {
                index = cursor.getInt(cursor.getColumnIndex(COLORS_ID)) - 1
                cursor.close()
            } else {
                cursor.close()
            }
            index
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Returns the HexCode of the first row flagged 1, or '#e8eaed' when none is flagged; that
     * default is not one of the 11 seeded values, so it only appears in the nothing-selected case.
     * There is no try block, so a query error reaches the caller.
     */
    fun getSelectedColor():String {
        var selectedColor = "#e8eaed"

        /* Query Select selected color  */
        val selectQuery = "SELECT $COLORS_COLOR_HEX FROM $TABLE_COLORS WHERE $COLORS_IS_SELECTED=1"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)

        if (cursor != null && cursor.moveToFirst()) {
            selectedColor = cursor.getString(cursor.getColumnIndex(COLORS_COLOR_HEX))

            cursor.close()
        }else{
            cursor.close()
        }
        return selectedColor
    }

    /**
     * Makes hexCode the selected color in two updates: rows whose HexCode equals it get 1, then
     * every other row gets 0. Matching is exact text, so a hex absent from the table, or differing
     * only in letter case, sets nothing to 1 and clears every row; getSelectedColor then returns
     * its default and getSelectedColorIndex returns 0. The two updates run as separate statements,
     * and their errors are dropped without a log.
     */
    fun selectColor(hexCode: String) {
        val db = writableDatabase
        try {
            val contentValue = ContentValues()
            contentValue.put(COLORS_IS_SELECTED, 1)
            db.update(TABLE_COLORS,contentValue, "$COLORS_COLOR_HEX=?", arrayOf(hexCode))

            val contentValue1 = ContentValues()
            contentValue1.put(COLORS_IS_SELECTED, 0)
            // The != filter clears every other row, including the previously selected one, so with
            // the seeded palette at most one row stays at 1.
            db.update(TABLE_COLORS,contentValue1, "$COLORS_COLOR_HEX!=?", arrayOf(hexCode))
        } catch (e: Exception) {

        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
    }

    // get saved color for a type, falling back to the type's default color
    @SuppressLint("Recycle")
    fun getColorForType(type: String): String {
        val db = readableDatabase
        // The fallback is chosen before the query: the four known type names map to four of the
        // palette's hex values, and any other string, including an empty one, maps to '#e8eaed',
        // the same default getSelectedColor uses. For example 'bible' starts as '#a7ffeb' and
        // keeps it unless a ColorPref row with Type 'bible' exists.
        var color = when (type) {
            TYPE_DAILY_DEVOTIONAL -> // purple
                "#d7aefb"
            TYPE_BIBLE -> // green
                "#a7ffeb"
            TYPE_CHAPTER -> // pink
                "#fdcfe8"
            TYPE_INDUCTIVE_BIBLE -> // blue
                "#cbf0f8"
            else ->
                "#e8eaed"
        }

        /* Query Select selected color  */
        try {
            // The lookup goes by the Type text, while saveColorPref keys rows by the numeric Id
            // from getTypeId; the first matching row's Color replaces the fallback.
            val cursor = db.rawQuery("SELECT $COLOR_PREF_TYPE_COLOR FROM $TABLE_COLOR_PREF WHERE $COLOR_PREF_TYPE_NAME = ?", arrayOf(type))
            if (cursor != null && cursor.moveToFirst()) {

                color = cursor.getString(cursor.getColumnIndex(COLOR_PREF_TYPE_COLOR))

                cursor.close()
            } else {
                cursor.close()
            }
        }catch (e: Exception) {
            // On any error the message is logged and the fallback chosen above is returned; the
            // finally block still closes the handle.
            AppLog.log("Error in Color list : $e")
        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
        return color
    }

    /**
     * Stores one color per type as an upsert: Id comes from getTypeId, and CONFLICT_REPLACE
     * removes any row holding that Id before inserting, so saving 'chapter' twice keeps only the
     * last color. Every type outside the four known names gets Id 4, so those types overwrite each
     * other's single row, and getColorForType finds only the latest of them by its Type text. Null
     * type or color values go through emptyIfNull before storage, and failures are dropped without
     * a log.
     */
    @SuppressLint("Recycle")
    fun saveColorPref(type: String?, color: String?) {
        val db = writableDatabase
        try {
            val contentValue = ContentValues()
            // getTypeId receives the same converted value that goes into Type, so the Id and the
            // name in one row always derive from the same input.
            contentValue.put(COLOR_PREF_ID, getTypeId(type.emptyIfNull()))
            contentValue.put(COLOR_PREF_TYPE_NAME, type.emptyIfNull())
            contentValue.put(COLOR_PREF_TYPE_COLOR, color.emptyIfNull())
            db.insertWithOnConflict(TABLE_COLOR_PREF, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
    }

    /**
     * Maps the four known type names to fixed ColorPref ids 0 to 3 and everything else, including
     * null, to 4. The numbers do not follow the order of the branches: chapter is 1 and bible is
     * 2. Changing a number makes later saves use a different row while rows saved under the old Id
     * remain in the table.
     */
    fun getTypeId(type:String?):Int {
        return when (type) {
            TYPE_DAILY_DEVOTIONAL -> 0
            TYPE_BIBLE -> 2
            TYPE_CHAPTER -> 1
            TYPE_INDUCTIVE_BIBLE -> 3
            else -> 4
        }
    }

    /**
     * Returns every Country row as a Country in cursor order; with the seed data that is 228
     * entries. Like the other list readers it has no try block.
     */
    fun getAllCountries(): ArrayList<Country> {
        val list: ArrayList<Country> = ArrayList<Country>()

        /* Query Select All  */
        val selectQuery = "SELECT * FROM $TABLE_COUNTRY"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // CountryId is read as an int, matching the numeric ids written by
                // insertCountries, while the other four columns are read as strings.
                val id = cursor.getInt(cursor.getColumnIndex(COUNTRY_Id))
                val code = cursor.getString(cursor.getColumnIndex(COUNTRY_CODE))
                val name = cursor.getString(cursor.getColumnIndex(COUNTRY_NAME))
                val flag = cursor.getString(cursor.getColumnIndex(COUNTRY_FLAG))
                val currency = cursor.getString(cursor.getColumnIndex(COUNTRY_CURRENCY))

                list.add(Country(id,code, name,flag,currency))
                cursor.moveToNext()
            }
            cursor.close()
        }else {
            cursor.close()
        }
        return list
    }

    /**
     * Looks up the id for a dial code such as '+44'; when nothing matches, or the query throws, it
     * returns 216, the seeded row with code '+1'. The loop overwrites countryId on every match, so
     * a shared code yields the last matching row the cursor returns: '+44' matches rows 61, 83,
     * 97, 102, 152, 176, 215 and 224, and the result is whichever of those comes last. The handle
     * is closed afterwards.
     */
    fun getCountryId(countryCode:String?): Int {
        val db = readableDatabase
        // 216 is the seeded row named United States of America; it stays the result unless a row
        // matches.
        var countryId=216
        try {
            /* Query Select Country id  */
            val selectQuery = "SELECT $COUNTRY_Id FROM $TABLE_COUNTRY WHERE $COUNTRY_CODE=?"
            val cursor = db.rawQuery(selectQuery, arrayOf(countryCode))
            if (cursor != null && cursor.moveToFirst()) {
                // The loop keeps going after the first match, so the final value is the last
                // matching row rather than the first.
                while (!cursor.isAfterLast) {
                    countryId = cursor.getInt(cursor.getColumnIndex(COUNTRY_Id))
                    cursor.moveToNext()
                }
                cursor.close()
            }else {
                cursor.close()
            }
        } catch (e: Exception) {
            AppLog.log("Error in country id : $e")
        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
        return countryId
    }

    /* update comment in list */
    fun updateComment(position: Int, updatedComment: String) {
        // position indexes the list from getAllComments, which is sorted by UpdatedDate
        // descending, so it has to be a position in that order; an index outside the list throws
        // inside the try and is only logged. Only the Comment text changes and UpdatedDate is left
        // as it was, so the edited row keeps its place and the same position still refers to it
        // afterwards.
        val db = writableDatabase
        try {
            // Each call reads the whole Comments table just to turn one position into a CommentId.
            val allComments = getAllComments()
            val commentId = allComments[position].commentId
            val contentValue = ContentValues()
            contentValue.put(COMMENT, updatedComment)
            // The WHERE clause binds the resolved CommentId; CONFLICT_REPLACE only comes into play
            // on a unique-constraint clash, and the Comment column has none, so this acts as a
            // plain update of one row.
            db.updateWithOnConflict(TABLE_COMMENTS, contentValue, "$COMMENT_ID=?", arrayOf(commentId), SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            AppLog.log("error in update comment : $e")
        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
    }

    /* delete comment from db */
    fun deleteComment(position:Int) {
        // Resolves position through getAllComments in the same UpdatedDate-descending order as
        // updateComment, then deletes the one row with that CommentId. After the delete every
        // later comment moves up one position, so positions held from an earlier read must be
        // refreshed before the next delete.
        val db = writableDatabase
        try {
            val allComments = getAllComments()
            val commentId = allComments[position].commentId
            db.delete(TABLE_COMMENTS, COMMENT_ID + "=?", arrayOf(commentId))
        } catch (e: Exception) {
            AppLog.log("error in delete comment : $e")
        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
    }

    /**
     * Maps every Comments row, newest UpdatedDate first, into a Comment built from its eleven
     * columns. UpdatedDate is TEXT, so the order is a string comparison: timestamps of equal width
     * sort by time, but '9' sorts above '10'. This order is what updateComment and deleteComment
     * rely on to turn a position into a CommentId.
     */
    @SuppressLint("Recycle")
    fun getAllComments(): ArrayList<Comment> {
        val list: ArrayList<Comment> = ArrayList<Comment>()

        /* Query Select All  */
        val selectQuery = "SELECT * FROM $TABLE_COMMENTS ORDER BY $COMMENT_UPDATED_TIME DESC"
        val db = readableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val commentId = cursor.getString(cursor.getColumnIndex(COMMENT_ID))
                val comment = cursor.getString(cursor.getColumnIndex(COMMENT))
                val commentType = cursor.getString(cursor.getColumnIndex(COMMENT_TYPE))
                val commentUniqueId = cursor.getString(cursor.getColumnIndex(COMMENT_UNIQUE_ID))
                val userType = cursor.getString(cursor.getColumnIndex(COMMENT_USER_TYPE))
                val createdAt = cursor.getString(cursor.getColumnIndex(COMMENT_CREATED_TIME))
                val updatedAt = cursor.getString(cursor.getColumnIndex(COMMENT_UPDATED_TIME))
                val userId = cursor.getString(cursor.getColumnIndex(COMMENT_USER_ID))
                val firstName = cursor.getString(cursor.getColumnIndex(COMMENT_USER_FN))
                val lastName = cursor.getString(cursor.getColumnIndex(COMMENT_USER_LN))
                val email = cursor.getString(cursor.getColumnIndex(COMMENT_USER_EMAIL))

                // The arguments follow the column order of the Comments CREATE statement; the
                // constructor is positional, so swapping two String arguments here would still
                // build and store the values crossed.
                list.add(Comment(commentId,comment, commentType,commentUniqueId,
                        userType,createdAt, updatedAt, userId,
                        firstName, lastName, email))
                cursor.moveToNext()
            }
            cursor.close()
        }else{
            cursor.close()
        }
        return list
    }

    /**
     * Upserts each comment by CommentId: CONFLICT_REPLACE removes an existing row with the same id
     * before inserting, so resending a comment replaces all its columns. Rows missing from the
     * list are kept; clearComments is what empties the table. An empty list only closes the
     * handle, and an error on one element stops the loop with the earlier elements already
     * written, since no transaction wraps them.
     */
    fun insertFirebaseComments(commentList: ArrayList<Comment>) {
        val db = writableDatabase
        try {
            /* check comment list has elements */
            if (commentList.size > 0) {
                for (i in commentList.indices) {
                    /* insert data */
                    val contentValue = ContentValues()
                    contentValue.put(COMMENT_ID, commentList[i].commentId)
                    contentValue.put(COMMENT, commentList[i].comment)
                    contentValue.put(COMMENT_TYPE, commentList[i].type)
                    contentValue.put(COMMENT_UNIQUE_ID, commentList[i].uniqueId)
                    contentValue.put(COMMENT_USER_TYPE, commentList[i].userType)
                    contentValue.put(COMMENT_CREATED_TIME, commentList[i].createdAt)
                    contentValue.put(COMMENT_UPDATED_TIME, commentList[i].updatedAt)
                    contentValue.put(COMMENT_USER_ID, commentList[i].userId)
                    // The three user fields pass through nameOrAnonymous, displayNameOrDefault and
                    // emailOrDefault before storage, so getAllComments later returns whatever
                    // those helpers produced, not the raw values from the list.
                    contentValue.put(COMMENT_USER_FN, commentList[i].firstName.nameOrAnonymous())
                    contentValue.put(COMMENT_USER_LN, commentList[i].lastName.displayNameOrDefault())
                    contentValue.put(COMMENT_USER_EMAIL, commentList[i].userEmail.emailOrDefault())
                    db.insertWithOnConflict(TABLE_COMMENTS, null, contentValue, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
        } catch (e: Exception) {
            AppLog.log("Error in insert : $e")
        } finally {
            if (db.isOpen) {
                db.close()
            }
        }
    }

    /**
     * Deletes every ColorPref row, after which getColorForType returns the built-in fallback for
     * each type until saveColorPref writes again. Errors are dropped without a log, and this
     * method does not close the handle.
     */
    fun clearColorPrefs() {
        val db = writableDatabase
        try {
            db.delete(TABLE_COLOR_PREF, null, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Empties Comments; afterwards getAllComments returns an empty list, and any position passed
     * to updateComment or deleteComment is out of range, which they catch and log.
     */
    fun clearComments() {
        val db = writableDatabase
        try {
            db.delete(TABLE_COMMENTS, null, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Table and column names used to build every SQL string in the class. Some constants share a
     * value across tables, such as COLORS_ID and COLOR_PREF_ID both being Id; SQLite scopes column
     * names per table, so each works within its own table.
     */
    companion object {
        /**
         * File name passed to SQLiteOpenHelper; a different name makes the helper open a new file,
         * run onCreate there, and leave the old file's data unread.
         */
        private const val DATABASE_NAME = "ChasingSacred.db"
        /**
         * SQLiteOpenHelper compares this with the version stored in the file: onCreate runs only
         * for a new file, and a higher value on an existing file goes to onUpgrade instead.
         */
        private const val DATABASE_VERSION = 1

        private const val TABLE_COUNTRY = "Country"
        /**
         * The property name is spelt with a lower-case d, but the SQL uses its value CountryId.
         */
        private const val COUNTRY_Id = "CountryId"
        private const val COUNTRY_CODE = "CountryCode"
        private const val COUNTRY_NAME = "CountryName"
        private const val COUNTRY_FLAG = "CountryFlag"
        private const val COUNTRY_CURRENCY = "CountryCurrency"

        private const val TABLE_COLORS = "Colors"
        private const val COLORS_ID = "Id"
        private const val COLORS_COLOR_HEX = "HexCode"
        /**
         * Same column name as VERSE_IS_SELECTED in the Verses table; in both tables 1 means
         * selected.
         */
        private const val COLORS_IS_SELECTED = "IsSelected"

        private const val TABLE_COLOR_PREF = "ColorPref"
        private const val COLOR_PREF_ID = "Id"
        private const val COLOR_PREF_TYPE_NAME = "Type"
        private const val COLOR_PREF_TYPE_COLOR = "Color"

        private const val TABLE_COMMENTS = "Comments"
        private const val COMMENT_ID = "CommentId"
        private const val COMMENT = "Comment"
        private const val COMMENT_TYPE = "CommentType"
        private const val COMMENT_UNIQUE_ID = "UniqueId"
        private const val COMMENT_USER_TYPE = "UserType"
        private const val COMMENT_CREATED_TIME = "CreatedDate"
        private const val COMMENT_UPDATED_TIME = "UpdatedDate"
        private const val COMMENT_USER_ID = "UserId"
        private const val COMMENT_USER_FN = "FirstName"
        private const val COMMENT_USER_LN = "LastName"
        private const val COMMENT_USER_EMAIL = "UserEmail"

        private const val TABLE_NEW_COMMENTS = "NewComments"
        private const val NEW_COMMENT_ID = "CommentId"
        private const val NEW_COMMENT = "Comment"
        private const val NEW_COMMENT_TYPE = "CommentType"
        private const val NEW_COMMENT_UNIQUE_ID = "UniqueId"
        private const val NEW_COMMENT_USER_TYPE = "UserType"
        private const val NEW_COMMENT_CREATED_TIME = "CreatedDate"
        private const val NEW_COMMENT_UPDATED_TIME = "UpdatedDate"
        private const val NEW_COMMENT_USER_ID = "UserId"
        private const val NEW_COMMENT_USER_FN = "FirstName"
        private const val NEW_COMMENT_USER_LN = "LastName"
        private const val NEW_COMMENT_USER_EMAIL = "UserEmail"
        private const val NEW_COMMENT_IS_LIKED = "isLiked"
        private const val NEW_COMMENT_TOTAL_COMMENTS = "totalComments"
        private const val NEW_COMMENT_VIEW_TYPE = "commentViewType"
        private const val NEW_COMMENT_IS_EXPANDED = "isExpanded"
        /**
         * Same text as NEW_REPLY_SHOULD_LOAD_MORE, which names a column in the replies table
         * instead.
         */
        private const val NEW_COMMENT_SHOULD_LOAD_MORE = "shouldLoadMoreReplies"

        private const val TABLE_NEW_REPLY = "NewReplies"
        private const val NEW_REPLY_ID = "ReplyId"
        private const val NEW_REPLY = "Reply"
        private const val NEW_REPLY_TYPE = "ReplyType"
        private const val NEW_REPLY_UNIQUE_ID = "UniqueId"
        private const val NEW_REPLY_USER_TYPE = "UserType"
        private const val NEW_REPLY_CREATED_TIME = "CreatedDate"
        private const val NEW_REPLY_UPDATED_TIME = "UpdatedDate"
        private const val NEW_REPLY_USER_ID = "UserId"
        private const val NEW_REPLY_USER_FN = "FirstName"
        private const val NEW_REPLY_USER_LN = "LastName"
        private const val NEW_REPLY_USER_EMAIL = "UserEmail"
        private const val NEW_REPLY_IS_LIKED = "isLiked"
        private const val NEW_REPLY_TOTAL = "totalReplies"
        private const val NEW_REPLY_VIEW_TYPE = "replyviewType"
        private const val NEW_REPLY_SHOULD_LOAD_MORE = "shouldLoadMoreReplies"

        private const val TABLE_VERSES = "Verses"
        /**
         * Its value matches the literal column name written into updateSelectedVerse's WHERE
         * clause.
         */
        private const val VERSE_ID = "VerseId"
        private const val VERSE = "Verse"
        private const val VERSE_TITLE = "Title"
        private const val VERSE_IS_SELECTED = "IsSelected"

        /**
         * These four names are compared by getColorForType and getTypeId; a caller must pass these
         * exact strings to get a type's own fallback color and ColorPref id, since any other value
         * falls to the default color and Id 4.
         */
        private const val TYPE_DAILY_DEVOTIONAL = "daily_devotional"
        private const val TYPE_BIBLE = "bible"
        private const val TYPE_CHAPTER = "chapter"
        private const val TYPE_INDUCTIVE_BIBLE = "inductive_study_guide"
    }

}
