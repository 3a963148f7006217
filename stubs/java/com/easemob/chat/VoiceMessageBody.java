// Stand-in for the Easemob SDK's voice body: the recorded file and its length in seconds.
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
    int length;

    VoiceMessageBody() {
    }

    public VoiceMessageBody(File file, int length) {
        super(file);
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "voice:" + fileName + "," + length;
    }
}
