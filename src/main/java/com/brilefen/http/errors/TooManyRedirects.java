/*
 * A request error with no data; its type alone names the failure.
 */
package com.brilefen.http.errors;

public class TooManyRedirects extends RequestError { }
