// Stand-in for LingoRecorder's OnVolumeListener: told the input level while recording.
package com.liulishuo.engzo.lingorecorder.volume;

public interface OnVolumeListener {
    void onVolume(double volume);
}
