// Stand-in for the Easemob demo's SDK helper of the app: contacts and the ticker text of a new message.
package com.easemob.chatuidemo;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.Map;

public class DemoHXSDKHelper extends HXSDKHelper {
    public interface MessageNotifyListener {
        CharSequence onNewMessageNotify(EMMessage message);
    }

    private Map<String, User> contactList = new HashMap<String, User>();

    public MessageNotifyListener myMessageNotifyListener = new MessageNotifyListener() {
        public CharSequence onNewMessageNotify(EMMessage message) {
            String what = message.getType() == EMMessage.Type.IMAGE ? "[图片]"
                    : message.getType() == EMMessage.Type.VOICE ? "[语音]"
                    : ((TextMessageBody) message.getBody()).getMessage();
            return message.getFrom() + ": " + what;
        }
    };

    public Map<String, User> getContactList() {
        return contactList;
    }

    public void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }
}
