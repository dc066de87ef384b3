package com.zentera.plugin;

public class WLConstants {

	// Longest chunk of a string value emitted on a single line.
	static final int cMaxCharsInString = 460;

}
