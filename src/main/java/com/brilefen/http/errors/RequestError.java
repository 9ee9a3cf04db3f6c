/*
 * Common checked parent of ConnectionError and InvalidMethod; it adds nothing to Exception.
 */
package com.brilefen.http.errors;

public class RequestError extends Exception { }
