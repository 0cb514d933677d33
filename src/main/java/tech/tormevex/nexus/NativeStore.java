/*
 * Keeps one secret string encrypted at rest. put encrypts it with an AES-GCM key held in the
 * Android Keystore under "nexus-device" and saves it as "auth" in the private "native-call"
 * preferences; get reverses those steps. Both methods are synchronized on the class, so a write
 * and a read never interleave. Neither throws: put clears the entry and returns false on failure,
 * and get returns "".
 */
package tech.tormevex.nexus;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class NativeStore {
	static synchronized boolean put(Context context, String value) {
		try {
			KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
			keys.load(null);
			// The key is generated only when the alias is missing, so values stored earlier stay
			// decryptable with the same key.
			if (!keys.containsAlias("nexus-device")) {
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
				generator.init(new KeyGenParameterSpec.Builder("nexus-device", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
						.build());
				generator.generateKey();
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is supplied, so the keystore cipher picks a fresh random one for each value,
			// read back through getIV and stored with the ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, keys.getKey("nexus-device", null));
			// Stored as "<iv>:<ciphertext>", both Base64.
			context.getSharedPreferences("native-call", Context.MODE_PRIVATE).edit().putString("auth", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
					Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)).apply();
			return true;
		} catch (Exception error) {
			// Any failure removes the previous entry, so get returns "" instead of an older value.
			clear(context);
			return false;
		}
	}

	static synchronized String get(Context context) {
		try {
			String stored = context.getSharedPreferences("native-call", Context.MODE_PRIVATE).getString("auth", "");
			if (stored.isEmpty()) return "";
			String[] parts = stored.split(":");
			KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
			keys.load(null);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// 128 is the GCM tag length in bits; if the stored text was altered, doFinal throws
			// and the catch returns "".
			cipher.init(Cipher.DECRYPT_MODE, keys.getKey("nexus-device", null), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception error) {
			return "";
		}
	}

	static void clear(Context context) {
		NativeSounds.clear(context);
		context.getSharedPreferences("native-call", Context.MODE_PRIVATE).edit().remove("auth").apply();
	}
}
