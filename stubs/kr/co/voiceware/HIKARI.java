/*
 * Stand-in for the VoiceText SDK voice HIKARI (kr.co.voiceware); its calls are those of VoiceTextVoice.
 */
package kr.co.voiceware;

public final class HIKARI extends VoiceTextVoice {
}
