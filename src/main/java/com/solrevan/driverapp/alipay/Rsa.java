package com.solrevan.driverapp.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs the order text for the payment call.
 */
public class Rsa {

	/**
	 * SHA1withRSA signature of content (UTF-8) with a base64 PKCS8 private key, as base64 on one
	 * line. A bad key throws.
	 */
	public static String sign(String content, String privateKey) throws Exception {
		// The key is decoded with Base64.DEFAULT, which accepts a key text split over several
		// lines.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(content.getBytes("UTF-8"));
		// NO_WRAP keeps the signature on one line so it can be appended to the order text as is.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
