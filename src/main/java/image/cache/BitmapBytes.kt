/*
 * Gives the bytes per pixel of a bitmap config; multiplied by width and height this gives the
 * pixel memory. For example, 1080 x 1920 in ARGB_8888 is 2,073,600 pixels x 4 = 8,294,400 bytes.
 * Any config not listed also counts as 4.
 */
package image.cache

import android.graphics.Bitmap

/**
 * Bytes one pixel takes in memory for each bitmap configuration.
 */
object BitmapBytes {
  fun sizeOf(config: Bitmap.Config): Int {
    return when (config) {
      Bitmap.Config.ALPHA_8 -> 1
      Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444 -> 2
      Bitmap.Config.RGBA_F16 -> 8
      // ARGB_8888, and HARDWARE bitmaps, which are stored as ARGB_8888.
      else -> 4
    }
  }
}
