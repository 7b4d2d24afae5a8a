/*
 * Pairs a chat user name with a message text.
 */
package com.ralvatix.data;

public class ComeBookInfo {
	String chatUsername;
	String message;
	
	public ComeBookInfo(String chatUsername , String message){
		this.chatUsername = chatUsername;
		this.message = message;
		}

	public String getChatUsername() {
		return chatUsername;
	}

	public String getMessage() {
		return message;
	}
	

}
