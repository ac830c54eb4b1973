/*
 * An audio stage with no members of its own.
 */
package playback

import audio.AudioStage

class SilenceSkipper : AudioStage
