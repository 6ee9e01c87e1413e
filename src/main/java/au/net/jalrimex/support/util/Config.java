/*
 * Declares the build types; FlavorConfig, which this class extends, picks the active one.
 */
package au.net.jalrimex.support.util;

public final class Config extends FlavorConfig {
    public enum BuildType {
        JALRIMEX, WESTNET,
    }
}
