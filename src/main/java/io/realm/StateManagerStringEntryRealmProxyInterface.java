/*
 * Declares getter and setter pairs for a string name and a string value.
 */
package io.realm;

public interface StateManagerStringEntryRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
}
