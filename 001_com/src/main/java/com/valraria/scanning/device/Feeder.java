package com.valraria.scanning.device;

/**
 * How the scanner takes the pages. The name is written into queued batch file names, so it must
 * not contain '_'.
 */
public enum Feeder {
	Flatbed,
	Simplex,
	Duplex
}
