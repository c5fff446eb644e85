/*
 * Describes the device; androidDevice uses the OS release, or an empty version when Build has
 * none.
 */
package world.edgecenter.edgeconf.videocalls.model

import android.os.Build

data class DeviceInfo(val flag: String, val name: String, val version: String) {
  companion object {
    fun androidDevice() = DeviceInfo("android", "Android", Build.VERSION.RELEASE ?: "")
  }
}
