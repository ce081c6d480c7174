/*
 * Decides whether an installed package is signed by one of two expected certificates. It hashes
 * the package's first signature with SHA-1, renders the digest as lowercase hex and compares it to
 * a fixed string. Both public checks share getSignatureSha1, which returns null whenever the hash
 * cannot be computed, so a missing package or missing signatures always yields false.
 */
package com.ixlevan.android.communicate.thirdpartyapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureChecker {
	/*
	 * Just validate signature sha-1 by certificate.
	 */
	public static boolean isTrustedSignatureA(Context ctxt, String pkgname) {
		String sig = getSignatureSha1(ctxt, pkgname);
		// The comparison is exact and case-sensitive, so the constant must be 40 lowercase hex
		// digits in the form toHex produces.
		if (sig == null
				|| !"0f089804115b7981a2f8b9f4bdac34054b0390a3".equals(sig)) {
			return false;
		}
		return true;
	}
	
	/*
	 * Just validate signature sha-1 by certificate.
	 */
	public static boolean isTrustedSignatureB(Context ctxt, String pkgname) {
		String sig = getSignatureSha1(ctxt, pkgname);
		if (sig == null
				|| !"ca3d772b9b86c5f566afc27b17115258983d4d27".equals(sig)) {
			return false;
		}
		return true;
	}

	private static String getSignatureSha1(Context ctxt, String pkgname) {
		String result = null;
		if (ctxt != null) {
			PackageManager pm = ctxt.getPackageManager();
			if (pm != null) {
				PackageInfo pkgInfo = null;
				try {
					// GET_SIGNATURES is needed for pkgInfo.signatures to be filled in; an unknown
					// package name returns null through the catch below.
					pkgInfo = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
				} catch (PackageManager.NameNotFoundException e) {
					return result;
				}
				Signature[] signatures = pkgInfo.signatures;
				if (signatures != null && signatures.length != 0) {
					try {
						MessageDigest md = MessageDigest.getInstance("SHA-1");
						// Only the first certificate is hashed, and any further signers are
						// ignored.
						md.update(pkgInfo.signatures[0].toByteArray()); // just choose the first one
						byte[] sha1 = md.digest();
						result = toHex(sha1);
					} catch (NoSuchAlgorithmException e) {
						// should never happen
					}
				}
			}
		}
		return result;
	}
	
	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking after the shift removes sign extension. Byte 0xA3 (-93) gives (b>>4)&0x0F =
			// 10 -> "a" and b&0x0F = 3 -> "3", so "a3". Every byte becomes exactly two digits,
			// which is 40 for a SHA-1 digest.
			builder.append(Integer.toHexString((b >> 4) & 0x0F));
			builder.append(Integer.toHexString(0x0F & b));
		}
		return builder.toString();
	}
	
}
