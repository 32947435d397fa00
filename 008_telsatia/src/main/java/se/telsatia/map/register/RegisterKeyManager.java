/*
 * Holds the process-wide license state in the static regInfo and checks license files against
 * embedded DSA public keys. Keys and signatures are stored as text in a 64-character alphabet, and
 * convertTextToKey and convertKeyToText translate between that text and bytes.
 * parseRegAndVerifyInfoFile loads license.key into regInfo and passes it to verifyRegInfo.
 * verifyRegInfo tries VerifyString with the full key and, for trial licenses, with the trial key
 * as well. getRegInfo falls back to a demo license, and the company and name checks read whatever
 * regInfo currently holds.
 */
package se.telsatia.map.register;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.swing.JOptionPane;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public class RegisterKeyManager {

	/**
	 * Extra gate checked only by isTelsatiaLicense and isTelsatiaDevelopmentLicense; the using...
	 * variants ignore it, and nothing in this class sets it.
	 */
	public static boolean umbiolicense = false;

	/**
	 * Text form of X.509-encoded DSA public key bytes, turned back into bytes by convertTextToKey
	 * inside VerifyString.
	 */
	public static final String publicKeyString = "l8N0t2YV1lX17dXW8uBD440B26l724NV0p{UI5N7q9G@HyiHRv2wZUjyGRgJxxDG0Bh7{0diGOHP5q5FX4qzOqIYNe{k5MkjlN{nQL5QM7tD0r1Ck9kOVSwPO2KeZzucdIlTF8XlEiQfMw{i6k1zwRqu6YfeKx01wEdyIMh73AFCJCWLL4eBrMsxjjHNMgnwnAn0OpOp85lm2J10M26JELm8AlhhHbgVXjDWA0ELRJk01680s7Dd5Pybytynxj@MrVwKub7akjgzvdjVuU5IApo12TLJOSaYvHSLEOTR70GV0HQHL4s8do4@LBmiEcVBBXheWoY5vi8Kxq8@VEfgThnhbLMZjCvUAdU8q8LxwAbT1FnDBIPxzXPJFb8f3zStPKzc68uXbu5VwKK9Z50Iwt{o9en01L8024NV0hTy1hBMXzz12h7FD33rLGYxxSkoil050kPbDkK{1{Y1J3ZVCPu{YZJm4PtkJZm30qaYh@JIUS@5V1zYmN9o{c6f1SejThy5ccHLrFrhQlsRxg{W2uxb@huRIrzWWdfz@T1KcedGX9BfHHEc7GoLr2WDQrYZyjY5BrqhHMdBxUy7";

	/**
	 * Used only by verifyRegInfo, after the main key has rejected a license that reports itself as
	 * a trial.
	 */
	public static final String publicKeyStringTrial = "l8N0s2YV1lX17dXW8uBD440B26l724NV0p{UI5N7q9G@HyiHRv2wZUjyGRgJxxDG0Bh7{0diGOHP5q5FX4qzOqIYNe{k5MkjlN{nQL5QM7tD0r1Ck9kOVSwPO2KeZzucdIlTF8XlEiQfMw{i6k1zwRqu6YfeKx01wEdyIMh73AFCJCWLL4eBrMsxjjHNMgnwnAn0OpOp85lm2J10M26JELm8AlhhHbgVXjDWA0ELRJk01680s7Dd5Pybytynxj@MrVwKub7akjgzvdjVuU5IApo12TLJOSaYvHSLEOTR70GV0HQHL4s8do4@LBmiEcVBBXheWoY5vi8Kxq8@VEfgThnhbLMZjCvUAdU8q8LxwAbT1FnDBIPxzXPJFb8f3zStPKzc68uXbu5VwKK9Z50Iwt{o9en01H80248VvtN3L04U{eEJlTYumq0onVBx1nFHDSwnkmSbpc7e16lPsVk@A0krpt9Ohzd{M3GWyp7dtOaUfzUcRV6GB5p8@0kZYqj@r9ZxaeDlUyjqLEnku0yniCS6ovxq196wj7ZIbZpotEsU8gQHxhXNleXj{mBLSbSbSu{jIdlM@3jpmN0";

	public static String getAlgorithm() {
		return "DSA";
	}

	/**
	 * case sensitive!
	 */
	public static byte[] convertTextToKey(String text) {
		// Each character yields 6 bits, so text.length() bytes always has room; the unused tail is
		// trimmed at the end.
		byte[] bb = new byte[text.length()];
		byte[] b = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

		int byteidx = 0;
		int bitidx = 0;
		for (byte c : b) {
			// Maps '0'-'9' to 0-9, '@'-'Z' to 10-36 and 'a'-'{' to 37-63, the inverse of
			// byteEscape; for example 'B' (66) becomes 66 + 10 - 64 = 12.
			if (c >= 'a') {
				c = (byte) (c + 37 - 97);
			} else if (c >= '@') {
				c = (byte) (c + 10 - 64);
			} else {
				c = (byte) (c - 48);
			}

			// Bits go low bit first into output bytes, also filled low bit first, so groups
			// straddle byte boundaries: 4 characters give 24 bits, exactly 3 bytes.
			for (int i = 0; i < 6; i++) {
				bb[byteidx] |= ((c >> i) & 0x01) << bitidx;
				bitidx++;
				if (bitidx == 8) {
					bitidx = 0;
					byteidx++;
				}
			}
		}
		// Only complete bytes are returned; leftover bits from a partial last byte are dropped,
		// which discards the zero padding that convertKeyToText adds.
		byte[] b2 = new byte[byteidx];
		System.arraycopy(bb, 0, b2, 0, byteidx);
		return b2;
	}

	// Packs the bits into 6-bit groups, each escaped to a printable character
	public static String convertKeyToText(byte[] b) {
		// n bytes need ceil(8n/6) characters, which never exceeds 2n.
		byte[] bb = new byte[2 * b.length];
		int byteidx = 0;
		int bitidx = 0;
		for (byte softb : b) {
			for (int i = 0; i < 8; i++) {
				bb[byteidx] |= ((softb >> (i)) & 0x01) << bitidx;
				bitidx++;
				if (bitidx == 6) {
					byteEscape(bb, byteidx);
					bitidx = 0;
					byteidx++;
				}
			}
		}
		// Leftover bits form one last zero-padded character: 1 byte gives one full group plus 2
		// bits, so 2 characters, which decode back to 12 bits and thus 1 byte.
		if (bitidx != 0) {
			byteEscape(bb, byteidx);
			byteidx++;
		}

		String s = new String(bb, 0, byteidx,
				java.nio.charset.StandardCharsets.ISO_8859_1);
		return s;
	}

	/**
	 * Converts a 6-bit value (0-63) in place into its printable character, the inverse of the
	 * mapping in convertTextToKey.
	 */
	private static void byteEscape(byte[] bb, int byteidx) {
		int c = bb[byteidx];
		if (c >= 37) {
			c = c + 97 - 37;
		} else if (c >= 10) {
			c = c + 64 - 10;
		} else {
			c = c + 48;
		}
		bb[byteidx] = (byte) c;
	}

	/**
	 * Shared license state; it is set by parseRegAndVerifyInfoFile, setDemoLicense and
	 * setHySpexRecorderLicense, or directly, since it is public.
	 */
	public static RegInfo regInfo;

	/**
	 * Never returns null, because a demo license is created on first access when nothing has been
	 * loaded.
	 */
	public static RegInfo getRegInfo() {
		if (regInfo == null) {
			setDemoLicense();

		}
		return regInfo;
	}

	/**
	 * Lowercase name prefixes accepted by the development-license checks.
	 */
	private static String[] developers = new String[] { "alex", "sam", "robin", "kim" };

	/**
	 * True only when umbiolicense is set, the company starts with "telsatia" ignoring case, and
	 * the name starts with one of the developer prefixes.
	 */
	public static boolean isTelsatiaDevelopmentLicense() {
		if (!umbiolicense) {
			return false;
		}

		if (regInfo == null || regInfo.getCompany() == null || regInfo.getName() == null) {
			return false;
		}

		String company = regInfo.getCompany().toLowerCase();
		String name = regInfo.getName().toLowerCase();
		return company.startsWith("telsatia") && contains(name, developers);
	}

	/**
	 * usingTelsatiaLicense counts a missing regInfo or company as a match, so only umbiolicense
	 * decides the result in that case.
	 */
	public static boolean isTelsatiaLicense() {
		return umbiolicense && usingTelsatiaLicense();
	}

	public static boolean usingTelsatiaDevelopmentLicense() {
		return usingTelsatiaDevelopmentLicense(developers);
	}

	/**
	 * The name is lowercased but the candidates are not, so only lowercase candidates can match.
	 */
	public static boolean usingTelsatiaDevelopmentLicense(String... legalNames) {
		if (regInfo == null || regInfo.getCompany() == null || regInfo.getName() == null) {
			return false;
		}

		String company = regInfo.getCompany().toLowerCase();
		String name = regInfo.getName().toLowerCase();
		return company.startsWith("telsatia") && contains(name, legalNames);
	}

	/**
	 * Prefix match on each candidate; an empty candidate list gives false.
	 */
	private static boolean contains(String name, String... legalNames) {
		for (String candidate : legalNames) {
			if (name.startsWith(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing license or company is treated as a match.
	 */
	public static boolean usingTelsatiaLicense() {
		if (regInfo == null || regInfo.getCompany() == null) {
			return true;
		}
		String company = regInfo.getCompany().toLowerCase();
		return company.startsWith("telsatia");
	}

	/**
	 * Keeps only printable ASCII 33-126 and drops spaces, tabs, line breaks and control
	 * characters, then removes "<br>"; for example "A b<br>\nC" becomes "AbC".
	 */
	public static String processString(String regtext) {
		StringBuilder regtext2 = new StringBuilder();

		for (int i = 0; i < regtext.length(); i++) {
			if (regtext.charAt(i) >= 33 && regtext.charAt(i) < 127) {
				regtext2.append(regtext.charAt(i));
			}
		}
		return regtext2.toString().replace("<br>", "");
	}

	/**
	 * Same as processString, but the upper bound of 255 also keeps Latin-1 characters such as
	 * accented letters.
	 */
	public static String processString2(String regtext) {
		StringBuilder regtext2 = new StringBuilder();

		for (int i = 0; i < regtext.length(); i++) {
			if (regtext.charAt(i) >= 33 && regtext.charAt(i) < 255) {
				regtext2.append(regtext.charAt(i));
			}
		}
		return regtext2.toString().replace("<br>", "");
	}

	/**
	 * Replaces any license already in regInfo.
	 */
	public static void setDemoLicense() {
		regInfo = new RegInfo();
		regInfo.setDemoLicense();
	}

	/**
	 * Allowed only while no license is set, so it cannot override a loaded or demo license; the
	 * new license holds just the Record and HySpexRecorder features.
	 */
	public static void setHySpexRecorderLicense() {
		if (regInfo != null) {
			throw new IllegalStateException("License already set");
		}
		regInfo = new RegInfo();
		regInfo.features.add(RegInfo.LicenseFeature.Record);
		regInfo.features.add(RegInfo.LicenseFeature.HySpexRecorder);
	}

	/**
	 * Accepts the signature if it matches either the ASCII-only or the Latin-1 normalization of
	 * regtext; any key or signature error yields false rather than an exception.
	 */
	public static boolean VerifyString(String regtext, String sigtext, String publicKeyText) {

		try {
			KeyFactory keyFact = KeyFactory.getInstance(getAlgorithm());

			byte[] publicEncKey = RegisterKeyManager.convertTextToKey(publicKeyText);

			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicEncKey);

			PublicKey publicKey = keyFact.generatePublic(x509KeySpec);

			Signature sig = Signature.getInstance(publicKey.getAlgorithm());
			sig.initVerify(publicKey);

			String regtext2 = processString(regtext);

			String regtext3 = processString2(regtext);

			sig.update(regtext2.getBytes(), 0, regtext2.length());

			byte[] csigtext = RegisterKeyManager.convertTextToKey(sigtext);

			// verify resets the Signature to its freshly initialized state, so the next update
			// starts a new message instead of appending to the first one.
			boolean ok = sig.verify(csigtext);

			sig.update(regtext3.getBytes(), 0, regtext3.length());

			if (ok || sig.verify(csigtext)) {
				return true;
			}

		} catch (InvalidKeySpecException | SignatureException | InvalidKeyException | NoSuchAlgorithmException es) {
			// A malformed key, signature or unavailable algorithm is reported as a failed
			// verification.
			return false;
		}

		return false;

	}

	/**
	 * Decides the fallback when no license file exists.
	 */
	private final UpdateHelper.Product product;

	public RegisterKeyManager(UpdateHelper.Product product) {
		this.product = product;
	}

	/**
	 * Returns true when a license file verifies, or for Breeze when the HySpex SDK camera is
	 * reported installed; otherwise false.
	 */
	public boolean parseRegAndVerifyInfoFile() {
		File keyfile = IniManager.getEvinceSettingsFile("license.key");
		if (keyfile.exists()) {
			// regInfo is replaced before verification, so after a failed check it still holds the
			// rejected file's contents.
			regInfo = new RegInfo(keyfile);
			boolean keyOK = verifyRegInfo(regInfo);
			if (keyOK) {
				return true;
			} else {

				// The dialog is modal, so startup waits until the user dismisses it.
				JOptionPane.showConfirmDialog(null,
						"The license file does not contain the correct signature"
								+ "\nContact license@vendor.example for assistance.",
						"Verification failed", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);

				return false;
			}
		} else if (product == UpdateHelper.Product.Breeze) {
			// An IllegalStateException from setHySpexRecorderLicense, thrown when a license is
			// already set, also lands in this catch and gives false.
			try {
				if (IniFileReader.getInstance().isCameraInstalled("HySpex SDK")) {
					setHySpexRecorderLicense();
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Logg.debug(e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Rejects a null license, a creation time later than the current clock, or a missing
	 * signature.
	 */
	public static boolean verifyRegInfo(RegInfo regInfo) {
		if (regInfo != null) {
			if (regInfo.created > System.currentTimeMillis()) {
				return false;
			}

			if (regInfo.signature != null) {

				boolean ok = VerifyString(regInfo.regtext, regInfo.signature, publicKeyString);

				if (ok) {
					return true;
				}

				if (regInfo.isTrialLicense()) {
					return VerifyString(regInfo.regtext, regInfo.signature, publicKeyStringTrial);
				}
			}
		}
		return false;

	}

}
