// Stand-in for Huawei ML Kit's speech recognition listener, whose SDK no registry here serves.
package com.huawei.hms.mlsdk.asr;

import android.os.Bundle;

public interface MLAsrListener {
    void onStartListening();

    void onStartingOfSpeech();

    void onVoiceDataReceived(byte[] data, float energy, Bundle bundle);

    void onRecognizingResults(Bundle bundle);

    void onResults(Bundle bundle);

    void onError(int error, String msg);

    void onState(int state, Bundle bundle);
}
