// Stand-in for Huawei ML Kit's speech recognizer, whose SDK no registry here serves. There is no
// microphone or cloud service here: what is said is read from the system property mlasr.utterance,
// and it is heard word by word.
package com.huawei.hms.mlsdk.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MLAsrRecognizer {

    private static final int ERR_NO_SPEECH = 1;

    private MLAsrListener listener;

    public static MLAsrRecognizer createAsrRecognizer(Context context) {
        return new MLAsrRecognizer();
    }

    public void setAsrListener(MLAsrListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the intent and calls the listener synchronously before returning, unlike ML Kit,
     * which reads settings from the intent and calls back asynchronously.
     */
    public void startRecognizing(Intent intent) {
        if (listener == null) return;
        String said = System.getProperty("mlasr.utterance", "").trim();
        listener.onStartListening();
        if (said.isEmpty()) {
            listener.onError(ERR_NO_SPEECH, "No speech recognized");
            return;
        }
        listener.onStartingOfSpeech();
        int end = 0;
        for (String word : said.split("\\s+")) {
            end = said.indexOf(word, end) + word.length();
            listener.onRecognizingResults(result("results_recognizing", said.substring(0, end)));
        }
        listener.onResults(result("results_recognized", said));
    }

    public void destroy() {
        listener = null;
    }

    private static Bundle result(String key, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        return bundle;
    }
}
