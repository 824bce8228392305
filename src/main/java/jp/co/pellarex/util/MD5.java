/*
 * Computes MD5 hashes through the JDK MessageDigest: feed bytes with update, then digest returns
 * the hash.
 */
package jp.co.pellarex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 ダイジェスト（MessageDigest のラッパー）
 */
public class MD5 {

	private MessageDigest _md;

	public MD5() {
		try {
			_md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, so callers need not handle a checked exception.
			throw new RuntimeException(e.getMessage());
		}
	}

	public void update(byte[] data) {
		_md.update(data);
	}

	/** ダイジェストを返し、状態を初期化する */
	public byte[] digest() {
		return _md.digest();
	}
}
