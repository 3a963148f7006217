// Stand-in for the Easemob SDK's picture body.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    public ImageMessageBody() {
    }

    public ImageMessageBody(File file) {
        super(file);
    }

    @Override
    public String toString() {
        return "image:" + fileName;
    }
}
