/*
 * Checks that decrypting with the same secret returns the UTF-8 bytes of the original text,
 * including a non-ASCII character, and that two encryptions of one text differ.
 */
package de.galdebex.android.lunamas.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

    @Test
    public void decryptsWhatItEncrypted() throws Exception {
        byte[] sealed = CryptUtil.encrypt("secret", "{\"a\":\"ä\"}");
        assertArrayEquals("{\"a\":\"ä\"}".getBytes("UTF-8"), CryptUtil.decrypt("secret", sealed));
        // a random IV leads each message
        assertFalse(Arrays.equals(sealed, CryptUtil.encrypt("secret", "{\"a\":\"ä\"}")));
    }
}
