/*
 * Gson type token keeping the ArrayList element type for parsing image lists.
 */
package app.account

import com.google.gson.reflect.TypeToken
import com.evmedor.sacred.model.ChapterOverviewImages
import java.util.ArrayList

class ImageListTypeToken : TypeToken<ArrayList<ChapterOverviewImages>> ()
