package com.priletec.data;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Reads large column values. A blob is what ResultSet.getObject gives for a BLOB column: a Blob,
 * or a byte[] with some drivers.
 */
public class SQLUtils {
	public static String getClobText(Clob clob) throws SQLException {
		return clob.getSubString(1, (int) clob.length());
	}

	public static String blobToString(Object blob) throws SQLException {
		return new String(blobBytes(blob), StandardCharsets.UTF_8);
	}

	public static String blobToBase64(Object blob) throws SQLException {
		return Base64.getEncoder().encodeToString(blobBytes(blob));
	}

	private static byte[] blobBytes(Object blob) throws SQLException {
		if (blob instanceof Blob) {
			return ((Blob) blob).getBytes(1, (int) ((Blob) blob).length());
		}
		return (byte[]) blob;
	}
}
