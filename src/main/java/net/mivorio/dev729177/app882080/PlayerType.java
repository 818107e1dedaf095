/*
 * Lists the two player types that PodcastPreferences can return.
 */
package net.mivorio.dev729177.app882080;

/**
 * The player type kept in PodcastPreferences. Unrelated to the int PLAYER_TYPE extra and to
 * AudioService.playerType.
 */
public enum PlayerType {
    STREAM,
    LOCAL
}
