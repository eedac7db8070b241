/*
 * Runs on-device Latin text recognition over a base64-encoded image sent from the web layer,
 * returning the full text plus each line with its box. recognizeText validates the input, decodes
 * the base64, then decodes the bitmap, rejecting at the first failure, and resolves later from the
 * recognizer's listeners. The recognizer is created on first use and closed when the plugin is
 * destroyed.
 */
package com.galteno.bcsc

import android.graphics.BitmapFactory
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

@CapacitorPlugin(name = "MrzOfflineOcr")
class MrzOfflineOcrPlugin : Plugin() {
  private val recognizer by lazy {
    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val result = JSObject()
    result.put("available", true)
    call.resolve(result)
  }

  @PluginMethod
  fun recognizeText(call: PluginCall) {
    val base64Raw = call.getString("base64") ?: ""
    if (base64Raw.isBlank()) {
      call.reject("base64 is required")
      return
    }

    // A data URL such as data:image/png;base64,AAAA keeps only AAAA; without that marker the whole
    // string is kept, and any whitespace or line breaks are removed before decoding.
    val base64 = base64Raw
      .substringAfter("base64,", base64Raw)
      .replace(Regex("\\s"), "")

    val bytes = try {
      Base64.decode(base64, Base64.DEFAULT)
    } catch (_: IllegalArgumentException) {
      call.reject("Invalid base64 image")
      return
    }

    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    if (bitmap == null) {
      call.reject("Could not decode image")
      return
    }

    // Rotation 0 means the bitmap is read as stored, with no orientation correction.
    val image = InputImage.fromBitmap(bitmap, 0)

    recognizer.process(image)
      .addOnSuccessListener { visionText ->
        // Reading order: top to bottom, then left to right
        val lines = visionText.textBlocks
          .flatMap { it.lines }
          .sortedWith(compareBy({ it.boundingBox?.centerY() ?: Int.MAX_VALUE }, { it.boundingBox?.left ?: Int.MAX_VALUE }))

        // Lines without a bounding box sort last, and their coordinates are reported as 0.
        val linesArray = JSArray()
        for (line in lines) {
          val box = line.boundingBox
          val obj = JSObject()
          obj.put("text", line.text)
          obj.put("x", box?.left ?: 0)
          obj.put("y", box?.top ?: 0)
          obj.put("width", box?.width() ?: 0)
          obj.put("height", box?.height() ?: 0)
          linesArray.put(obj)
        }

        val result = JSObject()
        result.put("text", visionText.text)
        result.put("lines", linesArray)
        call.resolve(result)
      }
      .addOnFailureListener {
        call.reject("Text recognition failed")
      }
  }

  /**
   * Errors while closing are swallowed so they don't propagate out of teardown.
   */
  override fun handleOnDestroy() {
    try {
      recognizer.close()
    } catch (_: Exception) {
    }
  }
}
