// Stand-in for the Easemob SDK's voice recorder. The chat screen only makes one (its recording runs through
// com.brirovik.util.SoundMeter); the handler would be told the sound level while recording.
package com.easemob.util;

import android.os.Handler;

public class VoiceRecorder {
    private final Handler handler;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }
}
