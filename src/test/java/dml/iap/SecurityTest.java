/*
 * Tests Security.verifyPurchase against signatures made the way the store makes them: SHA1withRSA
 * over UTF-8 JSON, with a new 2048-bit RSA key, in base64 without line breaks. PluginTest reuses
 * newKeyPair and encode to build a key that the store never signed with.
 */
package dml.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return encode(signer.sign());
    }

    @Test
    public void signatureChecksOnlyWithAppKeyOverExactJson() throws Exception {
        KeyPair app = newKeyPair();
        String appKey = encode(app.getPublic().getEncoded());
        String json = "{\"productId\":\"coins\",\"purchaseToken\":\"token\"}";
        String signature = sign(app.getPrivate(), json);

        assertTrue(Security.verifyPurchase(appKey, json, signature));
        // Changing one product id in the JSON, or signing with a different key, makes the check
        // fail.
        assertFalse(Security.verifyPurchase(appKey, json.replace("coins", "gems"), signature));
        assertFalse(Security.verifyPurchase(appKey, json, sign(newKeyPair().getPrivate(), json)));
        // An empty or non-base64 signature gives false, but a key that cannot be decoded throws
        // IOException.
        assertFalse(Security.verifyPurchase(appKey, json, ""));
        assertFalse(Security.verifyPurchase(appKey, json, "not base64!"));
        assertThrows(IOException.class, () -> Security.verifyPurchase("not a key", json, signature));
    }
}
