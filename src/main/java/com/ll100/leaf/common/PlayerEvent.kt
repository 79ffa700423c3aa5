/*
 * The states an AudioPlayer emits through stateSubject, which PlayerEvents consumes.
 */
package com.ll100.leaf.common

enum class PlayerEvent {
  PREPARED,
  LOADED,
  PLAYING,
  PAUSED,
  ENDED,
  PENDING,
}
