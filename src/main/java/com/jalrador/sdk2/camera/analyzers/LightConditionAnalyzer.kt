package com.jalrador.sdk2.camera.analyzers

/** Judges one camera frame from its luma plane. */
interface FrameAnalyzer {
  fun analyze(luma: ByteArray, width: Int, height: Int): Boolean
}

/** Accepts frames bright enough to read a document: mean luma at least [minMeanLuma] (0..255). */
class LightConditionAnalyzer(private val minMeanLuma: Int = 60) : FrameAnalyzer {
  override fun analyze(luma: ByteArray, width: Int, height: Int): Boolean {
    val count = minOf(luma.size, width * height)
    if (count == 0) return false
    var sum = 0L
    for (i in 0 until count) sum += luma[i].toInt() and 0xff
    return sum / count >= minMeanLuma
  }
}
