/*
 * Holds a copied byte buffer tagged with a content type and a content id.
 */
package com.a.a;

import java.io.Serializable;

public class Blob implements Serializable
{
	private String contentType = "";
	private String contentId = "";
	private int length = 0;
	private byte[] buffer;
	
	public String getContentType() {
		return this.contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * Copies length bytes starting at offset; arraycopy throws if that range falls outside bytes.
	 */
	public void loadData(byte[] bytes, int offset, int length) {
		this.length = length;
		this.buffer = new byte[length];
		System.arraycopy(bytes, offset, this.buffer, 0, length);
	}
	
	public String getContentId() {
		return this.contentId;
	}
	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
	/**
	 * Throws if loadData was never called, since buffer is still null.
	 */
	public byte[] getBytes() {
		return buffer.clone();
	}

}
