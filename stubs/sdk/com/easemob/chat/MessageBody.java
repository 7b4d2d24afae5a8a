package com.easemob.chat;

/** Stand-in for the IM SDK's message body: the base of the text, image and command bodies. */
public abstract class MessageBody {
}
