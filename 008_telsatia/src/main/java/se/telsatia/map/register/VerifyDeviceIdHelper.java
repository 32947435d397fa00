package se.telsatia.map.register;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import se.telsatia.map.common.error.Logg;

/**
 * Checks that a text was signed with the ECDSA private key matching the public key embedded below.
 */
public class VerifyDeviceIdHelper {

    /**
     * Base64 of an X.509 SubjectPublicKeyInfo structure, decoded on every call by
     * loadPublicKeyFromPem.
     */
    private static final String EC_PUBLIC = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY0JcOmx/Rq3CEuFIcKgWyRishxFoWpI4LwvHL2JA5QTBzzOVsFG1EMEFEhJHkYxCsvTmsfJU1hboG3Dl0YkC7w==";

    /**
     * Returns true only when the signature verifies. Any failure, including bad Base64, a null
     * argument or an unusable key, is logged and yields false, so callers never see an exception.
     */
    public static boolean verifyData(String data, String ecSignature) {
        try {
            // Encode the data as UTF-8
            byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);

            // Decode Base64 signature and convert to DER format
            byte[] signatureBytes = Base64.getDecoder().decode(ecSignature);
            // The signature arrives as raw r followed by s, but Java's SHA256withECDSA verifier
            // expects an ASN.1 DER SEQUENCE of two INTEGERs.
            byte[] signatureDER = convertToDER(signatureBytes);

            // Load the embedded public key
            PublicKey publicKey = loadPublicKeyFromPem();

            // Verify the signature with SHA256 and ECDSA
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            // The bytes hashed here must match what was signed exactly, so the UTF-8 encoding must
            // not change.
            signature.update(dataBytes);

            return signature.verify(signatureDER);  // Return true if valid, false if invalid
        } catch (Exception e) {
            Logg.warn("Failed to verify data", e);
            return false;
        }
    }

    // Convert EC signature (raw r|s) to DER (used by Java)
    private static byte[] convertToDER(byte[] signature) throws GeneralSecurityException {
        // The first half of the bytes is r and the rest is s. For example, 64 bytes give 32 bytes
        // each.
        int len = signature.length / 2;
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more still gives a
        // positive r.
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, len));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, len, signature.length));
        return derEncode(r, s);
    }

    // DER encoding of the r and s components
    private static byte[] derEncode(BigInteger r, BigInteger s) throws GeneralSecurityException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);

            out.write(0x30);  // Sequence header

            // The sequence body goes to its own buffer first because its length has to be written
            // before it.
            ByteArrayOutputStream seqBos = new ByteArrayOutputStream();
            DataOutputStream seq = new DataOutputStream(seqBos);

            writeDerInteger(seq, r);
            writeDerInteger(seq, s);

            byte[] seqBytes = seqBos.toByteArray();
            // This writes a single length byte, so it is correct only for bodies under 128 bytes.
            // Two 33-byte integers give 2 + 33 + 2 + 33 = 70.
            out.write(seqBytes.length);
            out.write(seqBytes);

            return bos.toByteArray();
        } catch (IOException e) {
            // IOException cannot really come from in-memory streams. It is wrapped so callers only
            // handle GeneralSecurityException.
            throw new GeneralSecurityException("Failed to DER-encode signature", e);
        }
    }

    /**
     * toByteArray gives the minimal two's-complement form and adds a leading 0x00 when the top bit
     * is set, which keeps the DER INTEGER positive. For example, 32 bytes starting with 0x9A are
     * written as 33 bytes.
     */
    private static void writeDerInteger(DataOutputStream out, BigInteger value) throws IOException {
        byte[] bytes = value.toByteArray();
        out.write(0x02);  // INTEGER tag
        // Single-byte length, which holds for values of up to 127 bytes.
        out.write(bytes.length);
        out.write(bytes);
    }

    // Load the public key from the embedded Base64 X.509 content
    private static PublicKey loadPublicKeyFromPem() throws GeneralSecurityException {
        byte[] derPkPem = Base64.getDecoder().decode(EC_PUBLIC);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(derPkPem);
        KeyFactory kf = KeyFactory.getInstance("EC");
        return kf.generatePublic(keySpec);
    }
}
