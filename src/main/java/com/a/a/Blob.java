package com.a.a;

import java.io.Serializable;

public class Blob implements Serializable
{
	private String title  = "";
	private String description = "";
	private int length = 0;
	private byte[] buffer;
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * length is stored before the write, so out-of-range offset or length throws but leaves the
	 * new length in place.
	 */
	public void loadData(byte[] bytes, int offset, int length) {
		this.length = length;
		this.buffer = new byte[length];
		System.arraycopy(bytes, offset, this.buffer, 0, length);
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Throws NullPointerException until loadData has been called.
	 */
	public byte[] getBytes() {
		return buffer.clone();
	}

}
