/*
 * Checks a purchase signature. verifyPurchase rejects empty inputs, generatePublicKey turns a
 * Base64 X.509 key into an RSA PublicKey, and verify checks a Base64 SHA1withRSA signature over
 * the signed data's bytes. Failures are logged and reported as false. The exceptions are a
 * malformed key spec, which becomes an IOException, and a missing algorithm, which becomes a
 * RuntimeException.
 */
package com.seltebex.texaspoker.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.util.BillingHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
    /**
     * Any of the three strings being empty returns false before the key is parsed, so an empty key
     * never reaches generatePublicKey.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
        	BillingHelper.logWarn(TAG, "Purchase verification failed: missing data.");
            return false;
        } else {
            PublicKey key = generatePublicKey(base64PublicKey);
            return verify(key, signedData, signature);
        }
    }
    
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Flag 0 is Base64.DEFAULT; malformed Base64 here raises IllegalArgumentException,
            // which this method does not catch.
            byte[] keyBytes = Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            BillingHelper.logWarn(TAG,msg);
            throw new IOException(msg);
        }
    }
    
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
        	BillingHelper.logWarn(TAG, "Base64 decoding failed.");
            return false;
        }
        
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the signed bytes must match the
            // encoding the signer used.
            verifier.update(signedData.getBytes());
            if (!verifier.verify(signatureBytes)) {
            	BillingHelper.logWarn(TAG, "Signature verification failed.");
                return false;
            } else {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
        	BillingHelper.logWarn(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
        	BillingHelper.logWarn(TAG, "Signature exception.");
        }
        
        return false;
    }
}
