/*
 * Stand-in for the VoiceText SDK voice HONG (kr.co.voiceware); its calls are those of VoiceTextVoice.
 */
package kr.co.voiceware;

public final class HONG extends VoiceTextVoice {
}
