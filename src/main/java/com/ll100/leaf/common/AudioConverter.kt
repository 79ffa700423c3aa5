/*
 * Holds the settings for one audio conversion: input sample rate, channel count, output sample
 * rate, and source and target file paths, each behind a plain setter and getter. The conversion
 * itself is left to subclasses, which expose their events as an Observable of Any through
 * observeEvents.
 */
package com.ll100.leaf.common

import io.reactivex.Observable

abstract class AudioConverter {

  private var sampleRate = 16000
  private var channels = 1
  private var outputSampleRate = 22000

  /**
   * Both paths start unset, so calling either getter before its setter throws
   * UninitializedPropertyAccessException.
   */
  lateinit private var sourceFilePath: String
  lateinit private var targetFilePath: String

  abstract fun observeEvents(): Observable<Any>

  fun setSampleRate(sampleRate: Int) {
    this.sampleRate = sampleRate
  }

  fun getSampleRate(): Int {
    return sampleRate
  }

  fun setChannels(channels: Int) {
    this.channels = channels
  }

  fun getChannels(): Int {
    return channels
  }

  fun setOutputSampleRate(outputSampleRate: Int) {
    this.outputSampleRate = outputSampleRate
  }

  fun getOutputSampleRate(): Int {
    return outputSampleRate
  }

  fun setSourceFilePath(sourceFilePath: String) {
    this.sourceFilePath = sourceFilePath
  }

  fun getSourceFilePath(): String {
    return sourceFilePath
  }

  fun setTargetFilePath(targetFilePath: String) {
    this.targetFilePath = targetFilePath
  }

  fun getTargetFilePath(): String {
    return targetFilePath
  }

}
