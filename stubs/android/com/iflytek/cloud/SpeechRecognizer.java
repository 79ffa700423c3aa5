// Stand-in for iFlytek's cloud speech recogniser: there is no recognition service here. It takes the 16-bit PCM that
// is written to it and, on stopListening, answers error 10118 (no speech) when the audio holds only silence, or else
// a last result with no recognised words.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    public static final int ERROR_NO_SPEECH = 10118;
    private static final int SPEECH_AMPLITUDE = 500;

    private final Map<String, String> parameters = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream audio;
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer();
    }

    /**
     * Stored but never read here, so no parameter changes how this recogniser behaves, unlike the
     * real one, which applies them to the session.
     */
    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /**
     * Never calls onBeginOfSpeech or onVolumeChanged, which the real recogniser reports during a
     * session.
     */
    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        audio = new ByteArrayOutputStream();
        return 0;
    }

    public int writeAudio(byte[] buffer, int offset, int length) {
        audio.write(buffer, offset, length);
        return 0;
    }

    public void stopListening() {
        final RecognizerListener listener = this.listener;
        final boolean speech = hasSpeech(audio.toByteArray());
        this.listener = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEndOfSpeech();
                if (speech) {
                    listener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[]}"), true);
                } else {
                    listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech in the audio"));
                }
            }
        });
    }

    private static boolean hasSpeech(byte[] pcm) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))) > SPEECH_AMPLITUDE) {
                return true;
            }
        }
        return false;
    }
}
