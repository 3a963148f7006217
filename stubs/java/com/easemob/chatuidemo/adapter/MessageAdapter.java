// Stand-in for the Easemob demo's message list adapter of the chat screen: one row a message (text, picture,
// voice, prescription), sends the messages left in CREATE status, shows sending/failed/read state, plays voice,
// and opens the copy/delete menu (long press) and the resend question (failed mark) for ChatActivity's results.
package com.easemob.chatuidemo.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.patient.activity.ChatActivity;
import com.brirovik.patient.activity.PrescriptionDetailActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.util.ImageCache;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.chatuidemo.activity.ContextMenu;
import com.easemob.util.EMLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
    private static final int[] LAYOUTS = { R.layout.row_sent_message, R.layout.row_received_message,
            R.layout.row_sent_picture, R.layout.row_received_picture, R.layout.row_sent_voice,
            R.layout.row_received_voice, R.layout.row_received_prescription };
    /** A time line is shown above a message that comes this long after the one before it. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    private final ChatActivity activity;
    private final EMConversation conversation;
    private final String myAccount;
    private List<EMMessage> messages;
    private final Map<String, Bitmap> pictures = new HashMap<String, Bitmap>();
    private MediaPlayer player;

    public MessageAdapter(ChatActivity activity, EMConversation conversation, String myAccount, int chatType) {
        this.activity = activity;
        this.conversation = conversation;
        this.myAccount = myAccount;
        messages = conversation.getAllMessages();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Reads the conversation again (new, deleted and older loaded messages) and redraws. */
    @Override
    public void notifyDataSetChanged() {
        messages = conversation.getAllMessages();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return messages.size();
    }

    public EMMessage getItem(int position) {
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage m = getItem(position);
        boolean sent = m.direct == EMMessage.Direct.SEND;
        // This stub has rows only for picture, voice and text messages, with the prescription row
        // as a kind of text. The Easemob demo's adapter also lays out location, video and file
        // messages.
        switch (m.getType()) {
        case IMAGE:
            return sent ? 2 : 3;
        case VOICE:
            return sent ? 4 : 5;
        default:
            return !sent && m.getBooleanAttribute("is_prescription", false) ? 6 : sent ? 0 : 1;
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final EMMessage message = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(LAYOUTS[getItemViewType(position)], parent, false);
        }
        boolean sent = message.direct == EMMessage.Direct.SEND;
        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        EMMessage before = getItem(position - 1);
        if (before == null || message.getMsgTime() - before.getMsgTime() > TIME_GAP) {
            timestamp.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(message.getMsgTime())));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            timestamp.setVisibility(View.GONE);
        }
        ImageView head = (ImageView) convertView.findViewById(R.id.iv_userhead);
        Bitmap icon = ImageCache.getInstance().getBitmap(sent ? myAccount : message.getFrom());
        if (icon != null) {
            head.setImageBitmap(icon);
        } else {
            head.setImageResource(sent ? R.drawable.patient_default_icon : R.drawable.doctor_default_color);
        }

        View bubble;
        if (message.getType() == EMMessage.Type.IMAGE) {
            bubble = showPicture(convertView, message);
        } else if (message.getType() == EMMessage.Type.VOICE) {
            bubble = showVoice(convertView, message);
        } else {
            TextView text = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            text.setText(((TextMessageBody) message.getBody()).getMessage());
            bubble = text;
            if (getItemViewType(position) == 6) {
                text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openPrescription(message);
                    }
                });
            }
        }
        bubble.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                activity.startActivityForResult(new Intent(activity, ContextMenu.class).putExtra("position", position)
                        .putExtra("type", message.getType().ordinal()), ChatActivity.REQUEST_CODE_CONTEXT_MENU);
                return true;
            }
        });

        if (sent) {
            showSendState(convertView, message, position);
            return convertView;
        }
        // A message shown in the open chat is read: it no longer counts unread on the chat list.
        message.setUnread(false);
        if (!message.isAcked && message.getType() != EMMessage.Type.VOICE) {
            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
        }
        return convertView;
    }

    private View showPicture(View row, final EMMessage message) {
        ImageView picture = (ImageView) row.findViewById(R.id.iv_sendPicture);
        final String path = ((FileMessageBody) message.getBody()).getLocalUrl();
        Bitmap bm = path == null ? null : pictures.get(path);
        if (bm == null && path != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;
            bm = BitmapFactory.decodeFile(path, opts);
            if (bm != null) pictures.put(path, bm);
        }
        if (bm != null) {
            picture.setImageBitmap(bm);
        } else {
            picture.setImageResource(R.drawable.default_image);
        }
        picture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (path == null) return;
                Intent intent = new Intent("com.brirovik.patient.activity.showimage");
                intent.putExtra("imageFilePath", path);
                intent.putExtra("fileName", ((FileMessageBody) message.getBody()).getFileName());
                intent.putExtra("fromAccountNo", message.getFrom());
                start(intent);
            }
        });
        return picture;
    }

    private View showVoice(View row, final EMMessage message) {
        boolean sent = message.direct == EMMessage.Direct.SEND;
        ImageView voice = (ImageView) row.findViewById(R.id.iv_voice);
        boolean playing = message.getMsgId().equals(activity.playMsgId);
        voice.setImageResource(sent ? (playing ? R.drawable.chatto_voice_playing : R.drawable.voice_to_icon)
                : (playing ? R.drawable.chatfrom_voice_playing : R.drawable.voice_from_icon));
        ((TextView) row.findViewById(R.id.tv_length)).setText(((VoiceMessageBody) message.getBody()).getLength() + "\"");
        View unread = row.findViewById(R.id.iv_unread_voice);
        if (unread != null) unread.setVisibility(message.isAcked ? View.INVISIBLE : View.VISIBLE);
        voice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play(message);
            }
        });
        return voice;
    }

    /** Plays a voice message; a tap on the one playing stops it. */
    private void play(EMMessage message) {
        boolean same = message.getMsgId().equals(activity.playMsgId);
        stopPlaying();
        if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
        }
        if (!same) {
            try {
                player = new MediaPlayer();
                player.setDataSource(((VoiceMessageBody) message.getBody()).getLocalUrl());
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                    }
                });
                player.start();
                activity.playMsgId = message.getMsgId();
            } catch (Exception e) {
                EMLog.e("MessageAdapter", "can't play: " + e);
                stopPlaying();
            }
        }
        notifyDataSetChanged();
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        activity.playMsgId = null;
        notifyDataSetChanged();
    }

    private void showSendState(View row, final EMMessage message, final int position) {
        View sending = row.findViewById(R.id.pb_sending);
        View failed = row.findViewById(R.id.msg_status);
        EMMessage.Status status = message.status;
        sending.setVisibility(status == EMMessage.Status.INPROGRESS || status == EMMessage.Status.CREATE ? View.VISIBLE : View.GONE);
        failed.setVisibility(status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
        boolean done = status == EMMessage.Status.SUCCESS;
        row.findViewById(R.id.tv_ack).setVisibility(done && message.isAcked ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.tv_delivered).setVisibility(done && !message.isAcked && message.isDelivered ? View.VISIBLE : View.GONE);
        failed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setTitle(R.string.resend).setMessage(R.string.confirm_resend)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ChatActivity.resendPos = position;
                                activity.startActivityForResult(new Intent(activity, ContextMenu.class)
                                        .putExtra("resend", true), ChatActivity.REQUEST_CODE_RESEND);
                            }
                        }).show();
            }
        });
        if (status == EMMessage.Status.CREATE) send(message);
    }

    private void send(EMMessage message) {
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            public void onSuccess() {
                redraw();
            }

            public void onError(int code, String error) {
                redraw();
            }

            public void onProgress(int progress, String status) {
            }
        });
    }

    private void redraw() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private void openPrescription(EMMessage message) {
        Intent intent = new Intent(activity, PrescriptionDetailActivity.class);
        intent.putExtra("patientPrescriptionId", message.getStringAttribute("patientPrescriptionId", ""));
        intent.putExtra("patientAccountNo", myAccount);
        intent.putExtra("drugType", message.getStringAttribute("drugType", ""));
        start(intent);
    }

    private void start(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            EMLog.e("MessageAdapter", "no screen for " + intent);
        }
    }
}
