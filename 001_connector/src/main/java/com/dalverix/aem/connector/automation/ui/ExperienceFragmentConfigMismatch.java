package com.dalverix.aem.connector.automation.ui;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Formats the message listing the Experience Fragments whose Dalverix config differs from the one at the first path.
 */
public final class ExperienceFragmentConfigMismatch {
	static final int MAX_LISTED_PATHS = 10;
	static final String MESSAGE_FORMAT =
		"Dalverix config of these Experience Fragments is different from \"%s\": %s";

	private ExperienceFragmentConfigMismatch(){
	}

	public static String message(String firstPath, List<String> mismatchedPaths){
		String listed = mismatchedPaths.stream().limit(MAX_LISTED_PATHS).collect(Collectors.joining(", "));
		// With 13 paths, the first 10 are listed followed by " and 3 more". With 10 paths or
		// fewer, rest is not positive and no suffix is added.
		int rest = mismatchedPaths.size() - MAX_LISTED_PATHS;
		return String.format(MESSAGE_FORMAT, firstPath, rest > 0 ? listed + " and " + rest + " more" : listed);
	}
}
