/*
 * Declares getter and setter pairs for a string name and a long value.
 */
package io.realm;

public interface StateManagerLongEntryRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public long realmGet$value();
    public void realmSet$value(long value);
}
