/*
 * Checked exception subtype of RequestError; it adds nothing beyond its parent.
 */
package com.brilefen.http.errors;

public class InvalidMethod extends RequestError { }
