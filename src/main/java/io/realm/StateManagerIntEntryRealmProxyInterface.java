/*
 * Declares paired get and set accessors for a string name and an int value.
 */
package io.realm;

public interface StateManagerIntEntryRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String name);
    public int realmGet$value();
    public void realmSet$value(int value);
}
