/*
 * Stand-in for the host platform's ErrorLevel: how heavy a validator's message is.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
