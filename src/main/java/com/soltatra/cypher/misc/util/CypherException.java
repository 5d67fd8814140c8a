/*
 * Unchecked exception that the helpers in this package use to wrap checked security and I/O
 * failures.
 */
package com.soltatra.cypher.misc.util;

public class CypherException extends RuntimeException {
	public CypherException() {
		super();
	}

	public CypherException(String message) {
		super(message);
	}

	public CypherException(Throwable cause) {
		super(cause);
	}

	public CypherException(String message, Throwable cause) {
		super(message, cause);
	}
}
