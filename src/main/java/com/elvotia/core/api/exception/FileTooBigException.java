/*
 * Checked exception with no message or fields; uploadFile declares it, and sendSubmission only
 * logs it.
 */
package com.elvotia.core.api.exception;

public class FileTooBigException extends Exception{

}
