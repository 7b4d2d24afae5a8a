/*
 * Models one chat message that can be passed between Android components as a Parcelable. It
 * carries the receiver guid, display name, text, a MessageType type code, a timestamp and a send
 * status. Constructors fill in defaults for the type and time. writeToParcel and CREATOR must read
 * and write the same fields in the same order.
 */
package com.ralvatix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 单条消息，用一个ChatInfo表示
 * 
 * 发送状态默认为成功，详见MessageType
 *
 */
public class ChatInfo implements Parcelable{
	
	/**
	 * Reads guid, chatName, chatMessage, messageType and time in the order writeToParcel writes
	 * them. sendStatus is not in the parcel, so a rebuilt message goes through the five-argument
	 * constructor and comes back as MessageType.SUCCESS.
	 */
	public static final Parcelable.Creator<ChatInfo> CREATOR = new Parcelable.Creator<ChatInfo>() {  
		  
        @Override  
        public ChatInfo createFromParcel(Parcel in) {  
            return new ChatInfo(in.readString(),in.readString(), in.readString(),in.readInt(),in.readLong());  
        }  
  
        @Override  
        public ChatInfo[] newArray(int size) {  
            return new ChatInfo[size];  
        }  
    };
	// 接收方guid
    private String guid;
	// 对方名字
	private String chatName;
	// 消息内容
	private String chatMessage;
	// 聊天信息的类型 //默认为文字类型，详见MessageType
	private int messageType;
    // 是否发送成功
    private int sendStatus;
	// 聊天信息的发生时间
	private long time;
	
	/**
	 * Every constructor starts sendStatus at MessageType.SUCCESS; callers set SENDING or FAIL
	 * afterwards through setSendStatus.
	 */
	public ChatInfo(String guid, String cn , String cm, int mt , long time) {
	    this.guid = guid;
		this.chatName = cn;
		this.chatMessage = cm;
		this.messageType = mt;
		this.time = time;
		this.sendStatus = MessageType.SUCCESS;
	}

	/**
	 * Defaults the type to MessageType.TEXT and stamps the message with the current wall-clock
	 * time in milliseconds.
	 */
	public ChatInfo(String guid, String cn , String cm) {
	    this.guid = guid;
		this.chatName = cn;
		this.chatMessage = cm;
		this.messageType = MessageType.TEXT ;
		this.time = System.currentTimeMillis();
		this.sendStatus = MessageType.SUCCESS;
	}

	/**
	 * Same as the five-argument form with time taken from System.currentTimeMillis() at
	 * construction.
	 */
	public ChatInfo(String guid, String cn , String cm, int mt) {
        this(guid,cn, cm, mt, System.currentTimeMillis());
    }
	
	/**
	 * @return the guid
	 */
	public String getGuid() {
	    return guid;
	}

	/**
	 * @return the sendStatus
	 */
	public int getSendStatus() {
	    return sendStatus;
	}

	/**
	 * @param sendStatus the sendStatus to set
	 */
	public void setSendStatus(int sendStatus) {
	    this.sendStatus = sendStatus;
	}

	public String getChatName() {
		return chatName;
	}
	
	public String getChatMessage() {
		return chatMessage;
	}
	
	public long getTime() {
		return time;
	}

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match CREATOR.createFromParcel exactly; adding a field means changing
     * both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeString(chatName);  
        dest.writeString(chatMessage);  
        dest.writeInt(messageType);  
        dest.writeLong(time);    
        
    }  


	
}
