/*
 * Stand-in for the VoiceText SDK voice RYO (kr.co.voiceware); its calls are those of VoiceTextVoice.
 */
package kr.co.voiceware;

public final class RYO extends VoiceTextVoice {
}
