// Stand-in for ML Kit's text recognizer, whose model is native code for Android devices:
// process() writes the image as a PNG, hands it to Debian's tesseract (tesseract-ocr,
// tesseract-ocr-eng) and builds Text from tesseract's TSV, on a thread of the recognizer's own.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.util.concurrent.Executors

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
  private val executor = Executors.newSingleThreadExecutor()

  fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
    val tesseract = ProcessBuilder("tesseract", "stdin", "stdout", "--dpi", "300", "tsv")
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
      .start()
    tesseract.outputStream.use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val tsv = tesseract.inputStream.bufferedReader().readText()
    check(tesseract.waitFor() == 0) { "tesseract exited with ${tesseract.exitValue()}" }
    Text.fromTsv(tsv)
  }

  override fun close() {
    executor.shutdownNow()
  }
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)

  class Line(val text: String, val boundingBox: Rect?)

  internal companion object {
    // Columns: level page_num block_num par_num line_num word_num left top width height conf text.
    // Level 4 rows hold a line's box, level 5 rows its words.
    fun fromTsv(tsv: String): Text {
      val rows = tsv.lines().map { it.split('\t') }.filter { it.size == 12 }
      val blocks = rows.filter { it[0] == "4" }
        .map { line ->
          val words = rows.filter { it[0] == "5" && it.subList(1, 5) == line.subList(1, 5) && it[11].isNotBlank() }
          val (left, top, width, height) = line.subList(6, 10).map(String::toInt)
          line[2] to Line(words.joinToString(" ") { it[11] }, Rect(left, top, left + width, top + height))
        }
        .filter { it.second.text.isNotEmpty() }
        .groupBy({ it.first }, { it.second })
        .values.map(::TextBlock)
      return Text(blocks.flatMap { it.lines }.joinToString("\n") { it.text }, blocks)
    }
  }
}
