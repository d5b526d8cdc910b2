/*
 * Stand-in for the VoiceText SDK voice JULIE (kr.co.voiceware); its calls are those of VoiceTextVoice.
 */
package kr.co.voiceware;

public final class JULIE extends VoiceTextVoice {
}
