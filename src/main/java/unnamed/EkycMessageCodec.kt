/*
 * Extends the standard Flutter codec with two custom types. Each is written as a tag byte followed
 * by its field list. It is read back by matching the tag and rebuilding the object from that list.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import io.flutter.plugin.common.StandardMessageCodec

/**
 * ============================================================================
 * CUSTOM CODEC FOR PIGEON OBJECTS
 * ============================================================================
 */
object EkycMessageCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // A nested value that is not a list decodes to null instead of an EkycRequest.
      128.toByte() -> {
        return (this.readValue(buffer) as? List<Any?>)?.let {
          EkycRequest.fromList(it)
        }
      }
      129.toByte() -> {
        return (this.readValue(buffer) as? List<Any?>)?.let {
          ObraRelConfig.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      is EkycRequest -> {
        // The tag written here must equal the one readValueOfType matches. The fields go through
        // writeValue again, so the list is encoded by the standard codec.
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is ObraRelConfig -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
