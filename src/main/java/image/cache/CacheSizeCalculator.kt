package image.cache

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Utility class for calculating cache sizes based on device capabilities.
 * Provides methods for calculating memory and disk cache sizes.
 */
object CacheSizeCalculator {

  /**
   * Calculates the size in bytes of a bitmap.
   */
  fun getBitmapSizeBytes(width: Int, height: Int, config: Bitmap.Config): Int {
    // Int arithmetic: a product above Int.MAX_VALUE wraps silently instead of failing, so very
    // large dimensions give a wrong or negative size.
    return width * height * BitmapBytes.sizeOf(config)
  }

  /**
   * Calculates the memory cache size as a fraction of the app's memory class.
   */
  fun getMemoryCacheSize(context: Context, percent: Double): Long {
    // Fallback used when the service is missing or any call below throws; it is read as megabytes
    // like the real memory class.
    var memoryClass = 256
    try {
      val activityManager =
        ContextCompat.getSystemService(context, ActivityManager::class.java)
          ?: throw IllegalStateException(
            "System service of type ${ActivityManager::class.java} was not found.",
          )

      // Apps declaring a large heap get the larger per-app limit.
      memoryClass =
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0) {
          activityManager.largeMemoryClass
        } else {
          activityManager.memoryClass
        }
    } catch (_: Exception) {
      /* nop */
    }

    // The memory class is in megabytes, e.g. 0.2 × 256 × 1024 × 1024 = 53,687,091 bytes after
    // truncation.
    return (percent * memoryClass * 1024.0 * 1024.0).toLong()
  }

  /**
   * Determines the fraction of memory to use, lower on low-RAM devices.
   */
  fun getMemoryCachePercent(context: Context): Double {
    return try {
      val activityManager =
        ContextCompat.getSystemService(context, ActivityManager::class.java)
          ?: throw IllegalStateException(
            "System service of type ${ActivityManager::class.java} was not found.",
          )

      // The SDK check comes first so isLowRamDevice is only called on KitKat and later. Older
      // devices always get 0.15.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        !activityManager.isLowRamDevice
      ) {
        0.2
      } else {
        0.15
      }
    } catch (_: Exception) {
      // A failure gives the larger fraction, not the low-RAM one.
      0.2
    }
  }

  /**
   * Determines a cache fraction depending on the SDK level.
   */
  fun getCacheFraction(): Double {
    // Order matters: N also satisfies the KitKat check, so it must be tested first. N and later
    // get 0.0.
    return when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> 0.0
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> 0.5
      else -> 0.25
    }
  }

  /**
   * Calculates the disk cache size based on the size of the storage.
   */
  fun getDiskCacheSize(cacheDirectory: File): Long {
    return try {
      val stats = StatFs(cacheDirectory.absolutePath)

      // The Long accessors exist only from JELLY_BEAN_MR2; older devices widen the Int values.
      val blocks =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          stats.blockCountLong
        } else {
          stats.blockCount.toLong()
        }

      val size =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          stats.blockSizeLong
        } else {
          stats.blockSize.toLong()
        }

      // This is 2% of the whole volume, not of free space, e.g. 32 GiB gives 687,194,767 bytes,
      // clamped to 250 MB.
      val diskSize = (0.02 * blocks * size).toLong()

      // Clamp between 10MB and 250MB
      diskSize.coerceIn(10L * 1024 * 1024, 250L * 1024 * 1024)
    } catch (_: Exception) {
      // Also covers StatFs rejecting a missing or unreadable path.
      10L * 1024 * 1024 // Default 10MB
    }
  }

  /**
   * Gets the appropriate bitmap configuration based on device capabilities.
   */
  fun getBitmapConfig(): Bitmap.Config {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Bitmap.Config.HARDWARE
    } else {
      Bitmap.Config.ARGB_8888
    }
  }

  /**
   * Gets the image cache directory.
   */
  fun getImageCacheDir(context: Context): File {
    // mkdirs() is ignored, so the File is returned even when the directory could not be created.
    return File(context.cacheDir, "image_cache").also { it.mkdirs() }
  }
}
