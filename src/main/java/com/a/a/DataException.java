/*
 * Checked exception that only passes its message on to Exception.
 */
package com.a.a;

	public class DataException extends Exception {

	public DataException(String message) {
		super(message);
	}

}
