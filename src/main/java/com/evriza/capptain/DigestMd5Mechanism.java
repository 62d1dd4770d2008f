/*
 * Computes the client response for SASL DIGEST-MD5. getInitialResponse only stores the credentials
 * and returns null, so the exchange starts with the server challenge. evaluateChallenge parses the
 * first challenge, derives the digest response from the stored credentials, and sets nonceCount so
 * that any later challenge gets null.
 */
package com.evriza.capptain;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of DIGEST-MD5 SASL mechanism.
 */
public final class DigestMd5Mechanism extends SaslMechanism {

	/**
	 * One instance is reused by every hash, and digest() resets it after each one.
	 */
	private MessageDigest md5;
	private String username;
	private String serviceHost;
	private String password;
	/**
	 * Null until the first challenge is answered, so it also marks that an answer was already
	 * sent.
	 */
	private String nonceCount;

	public DigestMd5Mechanism(SaslSession callback) {
		super(callback);
		try {
			this.md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 not available", e);
		}
	}

	@Override
	protected final String getName() {
		return "DIGEST-MD5";
	}

	@Override
	protected final String getInitialResponse(String username, String serviceHost,
			String password) {
		this.username = username;
		this.serviceHost = serviceHost;
		this.password = password;
		return null;
	}

	@Override
	protected final String evaluateChallenge(byte[] bytes) {
		// Only the first challenge gets a response.
		if (nonceCount == null) {
			// Challenge format:
			// realm="somerealm", nonce="OA6MG9tEQGm2hh",
			// qop="auth",charset=utf-8, algorithm=md5-sess

			String challenge = new String(bytes);
			Map<String, String> values = new HashMap<>();
			// Example: realm="r",nonce="abc",charset=utf-8 splits into realm="r, nonce="abc and
			// charset=utf-8, which map realm to r, nonce to abc and charset to utf-8. A piece
			// without '=' throws ArrayIndexOutOfBoundsException.
			for (String couple : challenge.split("\"?,")) {
				String[] split = couple.split("=\"?", 2);
				values.put(split[0].trim(), split[1].trim());
			}

			// Get realm.
			String realm = values.get("realm");
			if (realm == null) {
				// A missing realm is hashed as empty and is left out of the response.
				realm = "";
			}

			// Get nonce.
			String nonce = values.get("nonce");
			if (nonce == null) {
				throw new IllegalArgumentException(
						"Challenge is missing the required nonce value");
			}

			// Generate "nonce-client".
			SecureRandom random = new SecureRandom();
			// Eight random bytes give a 16-character hex cnonce.
			byte[] cnonceBytes = new byte[8];
			random.nextBytes(cnonceBytes);
			String cnonce = Hex.encode(cnonceBytes);

			// Client response.
			nonceCount = "00000001";
			String qop = "auth";
			String digestUri = "xmpp/" + serviceHost;
			// Compute response.
			byte[] bytes1 = (username + ":" + realm + ":" + password).getBytes();
			bytes1 = digest(bytes1);
			byte[] bytes2 = (":" + nonce + ":" + cnonce).getBytes();
			byte[] A1 = new byte[bytes1.length + bytes2.length];
			for (int i = 0; i < bytes1.length; i++) {
				A1[i] = bytes1[i];
			}
			for (int i = 0; i < bytes2.length; i++) {
				A1[bytes1.length + i] = bytes2[i];
			}
			byte[] A2 = ("AUTHENTICATE:" + digestUri).getBytes();
			String HA1 = digestToHex(A1);
			String HA2 = digestToHex(A2);
			// The response is the hex MD5 of hex(HA1):nonce:nc:cnonce:qop:hex(HA2).
			byte[] response = (HA1 + ":" + nonce + ":" + nonceCount + ":"
					+ cnonce + ":" + qop + ":" + HA2).getBytes();
			response = digest(response);
			String r = Hex.encode(response);
			StringBuilder s = new StringBuilder();
			s.append("username=").append(username).append(',');
			if (realm.length() > 0) {
				s.append("realm=").append(realm).append(',');
			}
			s.append("nonce=").append(nonce).append(',');
			s.append("cnonce=").append(cnonce).append(',');
			s.append("nc=").append(nonceCount).append(',');
			// Only digest-uri is written in quotes.
			s.append("digest-uri=\"").append(digestUri).append("\",");
			s.append("qop=").append(qop).append(',');
			s.append("response=").append(r).append(",");
			s.append("charset=utf-8");
			return s.toString();
		}
		// Any challenge after the first one gets no response.
		return null;
	}

	private byte[] digest(byte[] bytes) {
		md5.update(bytes);
		return md5.digest();
	}

	private String digestToHex(byte[] bytes) {
		return Hex.encode(digest(bytes));
	}

}
