package com.dormedex.situo.chat;

import java.util.Date;

/**
 * One chat message: its text, its time, and whether it was received or sent by this user.
 */
public class ChatMessage {

	private String message;
	private Date date;
	private boolean received;

	public ChatMessage(String message, Date date, boolean received) {
		this.message = message;
		this.date = date;
		this.received = received;
	}

	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	public boolean isReceived() {
		return received;
	}
}
