// Stand-in for one voice of the VoiceText speech engine, which can't be had here (see VoiceText).
package kr.co.voiceware;

public class JULIE extends VoiceText {
}
