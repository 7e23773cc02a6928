/*
 * Stand-in for the host platform's ValidatorOrderEnum: whether a validator runs before or after
 * the import's base validation.
 */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
