/*
 * Checks CryptUtil's encode and decode under Robolectric. Encode must give a ciphertext whose
 * length is a whole number of 8-byte blocks, and decode, given that length, must return the
 * original text, including non-ASCII characters. The JDK's own Blowfish/ECB/PKCS5Padding cipher,
 * using the same fixed key, must also decrypt encode's output back to the UTF-8 text.
 */
package com.android.blowfish;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void assertRoundTrip(String text) {
        byte[] cipher = CryptUtil.encode(ctx, text);
        // Blowfish works on 8-byte blocks, so padded output is always a multiple of 8.
        assertEquals(0, cipher.length % 8);
        assertEquals(text, CryptUtil.decode(ctx, cipher, cipher.length));
    }

    @Test
    public void decodeGivesBackNonAsciiText() {
        assertRoundTrip("crash é \uD83D\uDE00 in com.example");
    }

    @Test
    public void paddingAddsWholeBlockToFullBlocks() {
        String text = "12345678abcdefgh";
        // 16 bytes of text fill two blocks, and PKCS5 padding always adds at least one byte, so a
        // third block of 8 padding bytes gives 24.
        assertEquals(24, CryptUtil.encode(ctx, text).length);
        assertRoundTrip(text);
    }

    @Test
    public void cipherIsBlowfishThatJdkDecrypts() throws Exception {
        Cipher blowfish = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        blowfish.init(Cipher.DECRYPT_MODE, new SecretKeySpec("ReporterCrashKey".getBytes(StandardCharsets.US_ASCII), "Blowfish"));
        // The 'é' shows that encode turns the text into UTF-8 bytes, since the plaintext is read
        // back as UTF-8 here.
        byte[] plain = blowfish.doFinal(CryptUtil.encode(ctx, "{\"pkg\":\"é\"}"));
        assertEquals("{\"pkg\":\"é\"}", new String(plain, StandardCharsets.UTF_8));
    }
}
