/*
 * Stand-in for the host platform's EntryValidatorEnum: the kinds of validator an entry import
 * takes from its plugin.
 */
package kd.hrmp.hies.entry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
