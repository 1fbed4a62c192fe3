/*
 * ECDH helpers on the secp256r1 curve: they generate a local key pair, decode the peer's encoded
 * public key, and derive the shared secret from one private and one public key.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public abstract class EcdhUtils {
	public static byte[] generateSharedSecret(
		PublicKey publicKey, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException {
		final KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");

		keyAgreement.init(privateKey);
		keyAgreement.doPhase(publicKey, true);

		// Raw agreed secret with no key derivation applied; it is 32 bytes for secp256r1 keys.
		return keyAgreement.generateSecret();
	}

	public static KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// Seeded from RandomUtils.getSecureRandom instead of the provider default.
		generator.initialize(new ECGenParameterSpec("secp256r1"), RandomUtils.getSecureRandom());
		return generator.generateKeyPair();
	}

	public static PublicKey decodePublicKey(byte[] encodedKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Expects X.509 SubjectPublicKeyInfo bytes, as returned by PublicKey.getEncoded; a bare
		// curve point throws InvalidKeySpecException.
		final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKeyBytes);
		return KeyFactory.getInstance("EC").generatePublic(keySpec);
	}
}
