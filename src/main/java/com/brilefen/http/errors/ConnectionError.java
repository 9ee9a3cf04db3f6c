/*
 * Checked exception subtype of RequestError with no fields or message of its own.
 */
package com.brilefen.http.errors;

public class ConnectionError extends RequestError { }
