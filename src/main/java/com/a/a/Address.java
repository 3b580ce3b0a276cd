/*
 * Holds a string value with a byte type; a null value is ignored and leaves both fields unchanged,
 * so type stays -1 after the no-argument constructor.
 */
package com.a.a;

import java.io.Serializable;

public class Address implements Serializable
{

	private String value;
	private byte type;
	
	public Address() {
		value = null;
		type = -1;
	}
	
	public Address(Address address) {
		setValueAndType(address.value, address.type);		
	}
	
	public Address(String value, byte type) {
		setValueAndType(value, type);
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setValueAndType(String value, byte type) {
		if (value != null) {
			this.value = new String(value);
			this.type  = type;
		}
	}
}
