/* Stand-in for the hosting platform's id generator: a random id of lower-case letters and digits. */
package com.justep.common;

import java.math.BigInteger;
import java.util.UUID;

public class ShortUUID {
	public static String generate() {
		return new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16).toString(36);
	}
}
