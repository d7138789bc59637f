/*
 * Checked exception that the dictionary lookup code throws for unknown dictionaries and for
 * wrapped SQL failures.
 */
package com.evberia.base.dict.exception;

public class DictException extends Exception{
    public DictException() {}
    public DictException(Throwable e) {
        super(e);
    }
    public DictException(String message, Throwable e) {
        super(message, e);
    }
    public DictException(String message) {
        super(message);
    }

}
