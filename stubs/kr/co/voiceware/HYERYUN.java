/*
 * Stand-in for the VoiceText SDK voice HYERYUN (kr.co.voiceware); its calls are those of VoiceTextVoice.
 */
package kr.co.voiceware;

public final class HYERYUN extends VoiceTextVoice {
}
