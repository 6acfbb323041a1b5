/*
 * Pins the rounds rule of HashStretcher.stretch: each round gives a 64-character result, and a
 * count below one is refused with IllegalArgumentException.
 */
package app.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashStretcherTest {

    @Test
    public void eachRoundHashesThePreviousHashBeforeTheJoinedInputs() {
        String once = HashStretcher.stretch("user", "salt", 1);
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", HashStretcher.stretch("", "", 1));
        assertEquals(64, once.length());
        // Two rounds of user equal one round over the first round's output with user appended, so
        // each round after the first hashes the previous result ahead of the joined inputs.
        assertEquals(HashStretcher.stretch(once + "user", "salt", 1), HashStretcher.stretch("user", "salt", 2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesACountBelowOne() {
        HashStretcher.stretch("user", "salt", 0);
    }
}
