/*
 * Runs the soundboard player as AudioService with its own action prefix. Soundboard intents
 * therefore reach a separate instance and leave the radio player alone.
 */
package net.mivorio.dev729177.app882080;

/**
 * The soundboards' player: AudioService under its own action prefix, so a clip runs in an
 * instance of its own and does not stop the radio.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "net.mivorio.dev729177.app882080.soundboard.action.";
    }
}
