/*
 * A checked exception that carries a FileNotFoundException as its cause. The cloud login catches
 * it and reports a connection failure.
 */
package com.selsalor.galterel.control.data.connection.exception;

import java.io.FileNotFoundException;

public class NeedsSessionRefreshException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NeedsSessionRefreshException(FileNotFoundException e) {
		super(e);
	}

}
