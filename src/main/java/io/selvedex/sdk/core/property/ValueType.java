package io.selvedex.sdk.core.property;

/**
 * The type of a property's value, given by its key's name prefix.
 */
public enum ValueType {
    /**
     * Names must match the key prefixes exactly, since valueOf is case-sensitive.
     */
    INT, STRING, BOOLEAN, DOUBLE, LONG
}
