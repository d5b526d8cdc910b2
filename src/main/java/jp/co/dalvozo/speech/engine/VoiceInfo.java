/*
 * Plain data holder for a voice description and its speakers; Speaker keeps an index, data file,
 * gender and name, and both classes print their fields in toString.
 */
package jp.co.dalvozo.speech.engine;

import java.util.Arrays;

public class VoiceInfo {
	public String type = null ;
	public Speaker[] speakers = null ;
	public String key = null ;
	public String label = null ;
	public String extra = null ;

	public static class Speaker {
		final int index ;
		final String dataFile ;
		final String gender ;
		final String name ;

		public Speaker(int index, String dataFile, String gender, String name) {
			this.index = index ;
			this.dataFile = dataFile ;
			this.gender = gender ;
			this.name = name ;
		}

		/**
		 * gender must not be null; matching is exact and case-sensitive, so "female" is neither
		 * female nor male.
		 */
		public boolean isFemale() {
			return gender.equals("Female") ;
		}

		public boolean isMale() {
			return gender.equals("Male") ;
		}

		@Override
		public String toString() {
			return "{ index=" + index + ", name=" + name + ", dat=" + dataFile + ", gender=" + gender + " }" ;
		}
	}

	@Override
	public String toString() {
		// Prints only type and speakers, not key, label or extra.
		return "{ type=" + type + ", speakers=" + Arrays.toString(speakers) + " }" ;
	}
}
