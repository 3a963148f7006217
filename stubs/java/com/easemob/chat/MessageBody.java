// Stand-in for the Easemob SDK's message body.
package com.easemob.chat;

public abstract class MessageBody {
}
