package net.mivorio.dev729177.app882080;

/**
 * Stand-in for the ad service's configuration (see AdManager): only the placement the RSS detail
 * screen names.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
