/*
 * Keeps one configured device record as a JSON file in the no-backup directory, written through
 * AtomicFile and capped at MAX_BYTES. load streams the file and passes it to decode for
 * validation. save creates the record only once, and each update loads the record, checks that it
 * belongs to the given hostname and writes a changed copy. The synchronized methods share this
 * object's lock, so the load inside save or an update re-enters it.
 */
package com.quarilia.protect.android

import android.content.Context
import android.util.AtomicFile
import com.quarilia.protect.dns.VpnConfiguration
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

object ConfiguredDeviceStore {
  // Upper bound for the stored device file, in bytes.
  private const val MAX_BYTES = 64 * 1024
  internal fun file(context: Context) = File(context.noBackupFilesDir, "configured-device.json")

  fun exists(context: Context): Boolean {
    // AtomicFile can leave a .bak sibling holding earlier contents, which it restores on read, so
    // either file counts as a stored record.
    return file(context).exists() || File("${file(context).path}.bak").exists()
  }

  data class Device(
    val name: String,
    val policy: String,
    val hostname: String,
    val vpnId: String? = null,
    val vpnName: String? = null,
    val deviceType: String? = null,
  ) {
    fun json(): JSONObject = JSONObject()
      .put("name", name)
      .put("policy", policy)
      .put("hostname", hostname)
      .put("vpn_id", vpnId ?: JSONObject.NULL)
      .put("vpn_name", vpnName ?: JSONObject.NULL)
      .put("device_type", deviceType ?: JSONObject.NULL)
  }

  @Synchronized
  fun load(context: Context): Device? {
    if (!exists(context)) return null

    val journal = AtomicFile(file(context))
    val bytes = journal.openRead().use { input ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(4096)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before each append, so an oversized file fails with IllegalArgumentException
        // after at most one extra 4096-byte chunk.
        require(output.size() + read <= MAX_BYTES)
        output.write(buffer, 0, read)
      }
      output.toByteArray()
    }
    require(bytes.size <= MAX_BYTES)
    return decode(JSONObject(String(bytes, Charsets.UTF_8)))
  }

  /**
   * For vpn_id and vpn_name, a missing key and JSON null both mean absent, and a blank vpn_name
   * becomes null; any device_type other than phone or tablet becomes null.
   */
  fun decode(json: JSONObject) = Device(
    name = json.getString("name"),
    policy = json.optString("policy"),
    hostname = json.getString("hostname"),
    vpnId = json.takeUnless { it.isNull("vpn_id") }?.getString("vpn_id"),
    vpnName = json.takeUnless { it.isNull("vpn_name") }
      ?.getString("vpn_name")?.takeIf(String::isNotBlank),
    deviceType = json.optString("device_type").takeIf { it == "phone" || it == "tablet" },
  ).also {
    require(it.name.isNotBlank())
    VpnConfiguration(it.hostname)
  }

  @Synchronized
  fun save(context: Context, device: Device) {
    VpnConfiguration(device.hostname)
    val existing = load(context)
    // An existing record is never replaced: the same hostname makes this a no-op, and a different
    // one throws.
    if (existing != null) {
      require(existing.hostname == device.hostname)
      return
    }
    write(context, device)
  }

  @Synchronized
  fun updatePolicy(context: Context, hostname: String, policy: String) {
    val existing = load(context) ?: return
    if (existing.hostname != hostname) return
    write(context, existing.copy(policy = policy))
  }

  @Synchronized
  fun updateVpnProfile(context: Context, hostname: String, vpnId: String, vpnName: String) {
    // vpnId must be 1 to 18 digits with no leading zero, so 42 passes and 042 fails; vpnName must
    // be 1 to 255 characters with no control characters.
    require(vpnId.matches(Regex("[1-9][0-9]{0,17}")) && vpnName.isNotBlank() &&
      vpnName.length <= 255 && vpnName.all { it >= ' ' && it != '\u007F' })
    val existing = load(context) ?: return
    // Once a vpnId is stored, only the same id is accepted, so the name can change but the id
    // cannot.
    if (existing.hostname != hostname || (existing.vpnId != null && existing.vpnId != vpnId)) return
    write(context, existing.copy(vpnId = vpnId, vpnName = vpnName))
  }

  @Synchronized
  fun updateDeviceType(context: Context, hostname: String, vpnId: String, type: String) {
    require(type == "phone" || type == "tablet")
    val existing = load(context) ?: return
    // Type is set once, and only when the stored vpnId equals the given one, so a record without a
    // vpnId never gets a type.
    if (existing.hostname != hostname || existing.vpnId != vpnId || existing.deviceType != null) return
    write(context, existing.copy(deviceType = type))
  }

  private fun write(context: Context, device: Device) {
    val bytes = device.json().toString().toByteArray(Charsets.UTF_8)
    require(bytes.size <= MAX_BYTES)
    val journal = AtomicFile(file(context))
    val output = journal.startWrite()
    try {
      output.write(bytes)
      journal.finishWrite(output)
    } catch (error: Exception) {
      // failWrite drops the partial new file and keeps the previous contents before the error is
      // rethrown.
      journal.failWrite(output)
      throw error
    }
  }
}
