/*
 * Builds short pronounceable island names from an integer seed and maps difficulty numbers to
 * labels. generateName picks the initial letter from seed / 26. It then fills the buffer with
 * alternating consonant and vowel parts until it holds at least four characters. Each part is
 * chosen from a pseudo-random value that starts at seed * 9817 and advances once per part. The
 * same seed always yields the same name.
 */
package com.calvivio.slay.state;

public class NameGenerator {
    /**
     * Eighteen initials; the index is seed / 26 capped at 17, so seeds 0 to 25 give A, 26 to 51
     * give B, and every seed from 442 up gives R.
     */
    private static final char initials[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R'};
    /**
     * Ten entries, matched by the r % 10 switch below; the four two-letter ones, like the
     * two-letter consonants, can take a name to five characters.
     */
    private static final String vowels[] = {"a", "e", "i", "o", "u", "y", "oo", "ou", "ee", "au"};
    /**
     * Its 38 entries match the r % 38 switch below; an entry added without a new case there is
     * never chosen.
     */
    private static final String consonants[] = {"b", "c", "d", "f", "g", "j", "k", "l", "m", "n", "p", "r", "s", "t", "v", "x", "z", "br", "cr", "ft", "fr", "gr", "lk", "lp", "lm", "mp", "nn", "pr", "ph", "pl", "rt", "ss", "st", "sl", "sh", "tt", "th", "wt"};
	
	/**
	 * Maps 0 to 3 to a label and returns null for any other value.
	 */
	public static String getDifficultyName(int difficulty){
		String name = null;
		switch(difficulty){
			case 0:
				name = "Very Easy";
				break;
			case 1:
				name = "Easy";
				break;
			case 2:
				name = "Hard";
				break;
			case 3:
				name = "Very Hard";
				break;
		}
		return name;
	}
    /**
     * Writes the name for seed into buf; the loop stops as soon as buf reaches four characters and
     * each part adds one or two, so names have four or five characters.
     */
    public static void generateName(final int seed, final StringBuilder buf) {
        // Clearing first discards any earlier contents, so one builder can be reused across calls.
        buf.delete(0, buf.length());
        int i = seed / 26;
	    // The product is computed in long, so it does not wrap for large seeds.
	    long r = seed * 9817L;
        // true when the next part must be a consonant (name started with a vowel)
        boolean consonantNext = true;
		switch(i){
            case 0:
                buf.append(initials[0]);
				break;
            case 1:
                buf.append(initials[1]);
                consonantNext = false;
				break;
            case 2:
                buf.append(initials[2]);
				consonantNext = false;
                break;
            case 3:
                buf.append(initials[3]);
                consonantNext = false;
                break;
            case 4:
                buf.append(initials[4]);
                break;
            case 5:
                buf.append(initials[5]);
                consonantNext = false;
                break;
            case 6:
                buf.append(initials[6]);
                consonantNext = false;
                break;
            case 7:
                buf.append(initials[7]);
                consonantNext = false;
                break;
            case 8:
                buf.append(initials[8]);
                break;
            case 9:
                buf.append(initials[9]);
                consonantNext = false;
                break;
            case 10:
                buf.append(initials[10]);
                consonantNext = false;
                break;
            case 11:
                buf.append(initials[11]);
                consonantNext = false;
                break;
            case 12:
                buf.append(initials[12]);
                consonantNext = false;
                break;
            case 13:
                buf.append(initials[13]);
                consonantNext = false;
                break;
            case 14:
                buf.append(initials[14]);
                break;
            case 15:
                buf.append(initials[15]);
                consonantNext = false;
                break;
            case 16:
                buf.append(initials[16]);
                consonantNext = false;
                break;
            default:
                buf.append(initials[17]);
                consonantNext = false;
                break;
        }
        // For seed 30, i is 1, so B is written and a vowel comes next. r = 294510 picks vowels[0],
        // "a". The step gives r = 654862276, and 654862276 % 38 = 30 picks "rt". That makes "Bart"
        // at four characters, which ends the loop.
        while (buf.length() <4) {
            if (consonantNext) {
                
                // Each case appends the consonant at the same index, so for r from 0 up this
                // switch equals consonants[(int)(r % 38)].
                switch((int)(r%38)){
                    case 0:
                    buf.append(consonants[0]);
                    break;
                    case 1:
                    buf.append(consonants[1]);
                    break;
                    case 2:
                    buf.append(consonants[2]);
                    break;
                    case 3:
                    buf.append(consonants[3]);
                    break;
                    case 4:
                    buf.append(consonants[4]);
                    break;
                    case 5:
                    buf.append(consonants[5]);
                    break;
                    case 6:
                    buf.append(consonants[6]);
                    break;
                    case 7:
                    buf.append(consonants[7]);
                    break;
                    case 8:
                    buf.append(consonants[8]);
                    break;
                    case 9:
                    buf.append(consonants[9]);
                    break;
                    case 10:
                    buf.append(consonants[10]);
                    break;
                    case 11:
                    buf.append(consonants[11]);
                    break;
                    case 12:
                    buf.append(consonants[12]);
                    break;
                    case 13:
                    buf.append(consonants[13]);
                    break;
                    case 14:
                    buf.append(consonants[14]);
                    break;
                    case 15:
                    buf.append(consonants[15]);
                    break;
                    case 16:
                    buf.append(consonants[16]);
                    break;
                    case 17:
                    buf.append(consonants[17]);
                    break;
                    case 18:
                    buf.append(consonants[18]);
                    break;
                    case 19:
                    buf.append(consonants[19]);
                    break;
                    case 20:
                    buf.append(consonants[20]);
                    break;
                    case 21:
                    buf.append(consonants[21]);
                    break;
                    case 22:
                    buf.append(consonants[22]);
                    break;
                    case 23:
                    buf.append(consonants[23]);
                    break;
                    case 24:
                    buf.append(consonants[24]);
                    break;
                    case 25:
                    buf.append(consonants[25]);
                    break;
                    case 26:
                    buf.append(consonants[26]);
                    break;
                    case 27:
                    buf.append(consonants[27]);
                    break;
                    case 28:
                    buf.append(consonants[28]);
                    break;
                    case 29:
                    buf.append(consonants[29]);
                    break;
                    case 30:
                    buf.append(consonants[30]);
                    break;
                    case 31:
                    buf.append(consonants[31]);
                    break;
                    case 32:
                    buf.append(consonants[32]);
                    break;
                    case 33:
                    buf.append(consonants[33]);
                    break;
                    case 34:
                    buf.append(consonants[34]);
                    break;
                    case 35:
                    buf.append(consonants[35]);
                    break;
                    case 36:
                    buf.append(consonants[36]);
                    break;
                    case 37:
                    buf.append(consonants[37]);
                    break;
                }
                // A consonant part is always followed by a vowel part and the reverse, so the
                // parts alternate.
                consonantNext = false;
            }
            else {
                // r is reduced before the cast, as it may exceed 2^31 before its first step; 10
                // matches the vowel count.
                switch((int)(r%10)){
                    case 0:
                    buf.append(vowels[0]);
                    break;
                    case 1:
                    buf.append(vowels[1]);
                    break;
                    case 2:
                    buf.append(vowels[2]);
                    break;
                    case 3:
                    buf.append(vowels[3]);
                    break;
                    case 4:
                    buf.append(vowels[4]);
                    break;
                    case 5:
                    buf.append(vowels[5]);
                    break;
                    case 6:
                    buf.append(vowels[6]);
                    break;
                    case 7:
                    buf.append(vowels[7]);
                    break;
                    case 8:
                    buf.append(vowels[8]);
                    break;
                    case 9:
                    buf.append(vowels[9]);
                    break;
                    
                }
                
                // The step below runs after every part, consonant or vowel, so part k of a name is
                // chosen from r after k steps.
                consonantNext=true;
            }
            
            // Park-Miller minimal-standard step. r is below 2^45, so r * 16807 is below 2^60 and
            // the long product cannot overflow. Seed 0 keeps r at 0, which is why it gives "Abab".
            r=(r*16807)%2147483647L;
            
        }
    }
}
