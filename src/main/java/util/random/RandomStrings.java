/*
 * Builds random alphanumeric strings from a shared SecureRandom.
 */
package util.random;

import java.security.SecureRandom;

public class RandomStrings {
    public static SecureRandom random = new SecureRandom();

    public RandomStrings() {
    }

    public static String randomString(int slength) {
        StringBuilder stringBuilder = new StringBuilder();

        for(int i = 0; i < slength; ++i) {
            // Each iteration appends one character, which is a digit with probability one half and
            // otherwise an uppercase or lowercase letter with equal chance.
            if (random.nextInt(2) % 2 == 0) {
                int c = random.nextInt(2) % 2 == 0 ? 65 : 97;
                stringBuilder.append((char)(c + random.nextInt(26)));
            } else {
                stringBuilder.append(random.nextInt(10));
            }
        }

        return stringBuilder.toString();
    }
}
