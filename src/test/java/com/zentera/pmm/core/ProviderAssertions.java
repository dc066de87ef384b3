package com.zentera.pmm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reading provider answers in the provider tests.
 */
public class ProviderAssertions {

	/** the answers in sorted order, since providers give them in no set order */
	public static List<String> sorted(String[] values) {
		// Copies first so the sort leaves the caller's array alone, since Arrays.asList writes
		// through to it.
		List<String> list = new ArrayList<String>(Arrays.asList(values));
		Collections.sort(list);
		return list;
	}

	/** the number getMBeanValue gives for one counter */
	public static double value(RootPmmProvider provider, String host, String counter) {
		String[] values = provider.getMBeanValue(host, new String[] { counter });
		assertEquals(1, values.length, counter);
		// Answers read "counter=value"; skipping the name and '=' turns "xact_commit=12" into 12.
		return Double.parseDouble(values[0].substring(counter.length() + 1));
	}
}
