/*
 * Tests CacheSizeCalculator's sizes for the device Robolectric emulates. The test covers bytes per
 * bitmap, the bitmap config and cache fraction, and the memory cache share and size. It also
 * covers how low RAM changes that share and how disk cache size follows the file system. Memory
 * class, low-RAM state and disk block counts are set through shadows before each call, so each
 * assertion is read against the values set just before it.
 */
package image.cache

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CacheSizeCalculatorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun givesBitmapMemoryAndDiskCacheSizesForThisDevice() {
        // 200 × 100 pixels at 4 bytes each is 80,000 bytes; at 2 bytes each below it is 40,000.
        assertEquals(200 * 100 * 4, CacheSizeCalculator.getBitmapSizeBytes(200, 100, Bitmap.Config.ARGB_8888))
        assertEquals(200 * 100 * 2, CacheSizeCalculator.getBitmapSizeBytes(200, 100, Bitmap.Config.RGB_565))
        // Robolectric's device runs a recent SDK: hardware bitmaps, no extra cache fraction.
        assertEquals(Bitmap.Config.HARDWARE, CacheSizeCalculator.getBitmapConfig())
        assertEquals(0.0, CacheSizeCalculator.getCacheFraction(), 0.0)

        val activityManager = context.getSystemService(ActivityManager::class.java)
        // With a memory class of 64 MB and a share of 0.2, the expected size is 67,108,864 / 5,
        // which is 13,421,772 bytes after integer division.
        shadowOf(activityManager).setMemoryClass(64)
        val percent = CacheSizeCalculator.getMemoryCachePercent(context)
        assertEquals(0.2, percent, 0.0)
        assertEquals(64L * 1024 * 1024 / 5, CacheSizeCalculator.getMemoryCacheSize(context, percent))
        // Marking the device low-RAM lowers the share from 0.2 to 0.15.
        shadowOf(activityManager).setIsLowRamDevice(true)
        assertEquals(0.15, CacheSizeCalculator.getMemoryCachePercent(context), 0.0)

        // 2 % of the disk, kept between 10 MB and 250 MB.
        val dir = CacheSizeCalculator.getImageCacheDir(context)
        assertEquals(true, dir.isDirectory)
        // The stats are total, free and available blocks, with 4096-byte blocks in Robolectric.
        // Free and available are 0, so the size follows the total: 1,000,000 × 4096 × 0.02 =
        // 81,920,000 bytes.
        ShadowStatFs.registerStats(dir, 1_000_000, 0, 0)
        assertEquals((0.02 * 1_000_000 * 4096).toLong(), CacheSizeCalculator.getDiskCacheSize(dir))
        // 1000 blocks is 4,096,000 bytes, and 2 % of that is 81,920, so the 10 MB floor is
        // returned.
        ShadowStatFs.registerStats(dir, 1000, 0, 0)
        assertEquals(10L * 1024 * 1024, CacheSizeCalculator.getDiskCacheSize(dir))
        // 2 % of 409.6 GB is about 8.2 GB, so the 250 MB cap, 262,144,000 bytes, is returned.
        ShadowStatFs.registerStats(dir, 100_000_000, 0, 0)
        assertEquals(250L * 1024 * 1024, CacheSizeCalculator.getDiskCacheSize(dir))
    }
}
