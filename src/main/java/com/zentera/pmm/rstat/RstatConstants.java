package com.zentera.pmm.rstat;

/**
 * Rstat Constants
 *  
 */
public interface RstatConstants {

	// for load average
	static final int FSHIFT = 8; /* nr of bits of precision */
	/**
	 * Load averages arrive as fixed-point integers; 256 means 1.0, so a raw 384 reads as 1.5.
	 */
	static final int FSCALE = (1 << FSHIFT);

	// cpu states
	static final int CPUSTATES = 4;

	// for disk stats
	static final int DK_NDRIVE = 4;
}
