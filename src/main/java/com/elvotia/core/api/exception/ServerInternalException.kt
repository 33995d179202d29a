/*
 * Exception whose text is held in errorMessage; the base message stays null.
 */
package com.elvotia.core.api.exception

class ServerInternalException(val errorMessage : String) : Exception()
