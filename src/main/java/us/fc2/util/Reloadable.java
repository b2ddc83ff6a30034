package us.fc2.util;

/**
 * Implemented by components that re-fetch their data when asked.
 */
public interface Reloadable {

    /**
     * Reload data.
     */
    void reload();
}
