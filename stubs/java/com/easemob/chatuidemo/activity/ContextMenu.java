// Stand-in for the Easemob demo's message menu screen: copy/delete for the message at extra "position" (long
// press), answered as a result to the chat; with extra "resend", the confirmed resend of a failed message.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.brirovik.patient.activity.ChatActivity;
import com.brirovik.patient.activity.R;
import com.easemob.chat.EMMessage;

public class ContextMenu extends Activity {
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getIntent().getIntExtra("position", -1);
        if (getIntent().getBooleanExtra("resend", false)) {
            // The chat sends the message again on any answer to REQUEST_CODE_RESEND: asked and confirmed already.
            setResult(RESULT_OK);
            finish();
            return;
        }
        int type = getIntent().getIntExtra("type", -1);
        setContentView(type == EMMessage.Type.IMAGE.ordinal() ? R.layout.context_menu_for_image
                : type == EMMessage.Type.VOICE.ordinal() ? R.layout.context_menu_for_voice : R.layout.context_menu_for_text);
    }

    public void copy(View v) {
        setResult(ChatActivity.RESULT_CODE_COPY, new Intent().putExtra("position", position));
        finish();
    }

    public void delete(View v) {
        setResult(ChatActivity.RESULT_CODE_DELETE, new Intent().putExtra("position", position));
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }
}
