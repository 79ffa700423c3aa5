// Stand-in for the LingoRecorder microphone recorder: there is no microphone here, so stop() writes a silent 16 kHz
// 16-bit mono WAV file as long as the recording lasted and tells the stop listener on the main thread.
package com.liulishuo.engzo.lingorecorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LingoRecorder {
    private static final int SAMPLE_RATE = 16000;

    private OnRecordStopListener onRecordStopListener;
    private OnVolumeListener onVolumeListener;
    private String outputFilePath;
    private long startedAt;

    public void setOnRecordStopListener(OnRecordStopListener listener) {
        onRecordStopListener = listener;
    }

    /**
     * Kept but never called: no levels are reported here, unlike the library, which reports them
     * while recording.
     */
    public void setOnVolumeListener(OnVolumeListener listener) {
        onVolumeListener = listener;
    }

    public void start(String outputFilePath) {
        this.outputFilePath = outputFilePath;
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (outputFilePath == null) {
            return;
        }
        final OnRecordStopListener.Result result = new OnRecordStopListener.Result(outputFilePath);
        Throwable error = null;
        try {
            writeSilentWav(outputFilePath, SystemClock.elapsedRealtime() - startedAt);
        } catch (IOException e) {
            error = e;
        }
        outputFilePath = null;
        final Throwable stopError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onRecordStopListener != null) {
                    onRecordStopListener.onRecordStop(stopError, result);
                }
            }
        });
    }

    private static void writeSilentWav(String path, long durationMs) throws IOException {
        int dataSize = (int) (SAMPLE_RATE * durationMs / 1000) * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
    }

    public interface OnRecordStopListener {
        void onRecordStop(Throwable throwable, Result result);

        class Result {
            private final String outputFilePath;

            public Result(String outputFilePath) {
                this.outputFilePath = outputFilePath;
            }

            public String getOutputFilePath() {
                return outputFilePath;
            }
        }
    }
}
