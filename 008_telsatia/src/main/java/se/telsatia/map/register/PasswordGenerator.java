package se.telsatia.map.register;

import java.security.SecureRandom;

import org.apache.commons.text.CharacterPredicate;
import org.apache.commons.text.RandomStringGenerator;

public class PasswordGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Generates a random password of specified length made of
     * uppercase letters, lowercase letters, digits and special characters.
     *
     * @param length Length of the password
     * @return String Generated password
     */
    public static String generateOfLength(int length) {

        // Predicate to filter only special characters from the standard ASCII printable range
        CharacterPredicate specialCharactersFilter = new CharacterPredicate() {
            // Characters allowed by the fourth filter; other punctuation in 33..126 is never
            // produced.
            private final String specialCharacters = "!@#$%^&*()-_=+[]{}|;:,.<>?";

            @Override
            public boolean test(int codePoint) {
                // indexOf(int) matches the code point against the list above.
                return specialCharacters.indexOf(codePoint) >= 0;
            }
        };

        // Build the generator
        RandomStringGenerator generator = new RandomStringGenerator.Builder()
                .withinRange(33, 126) // ASCII range for printable characters (!, ", #, ..., ~)
                .filteredBy(
                       Character::isUpperCase, // uppercase
                        Character::isLowerCase, // lowercase
                        Character::isDigit, // digit
                        specialCharactersFilter // special character
                )
                .usingRandom(RANDOM::nextInt)
                .get();

        // Each character is drawn independently from any of the four classes, so a given class is
        // not guaranteed to appear.
        return generator.generate(length);
    }
}
