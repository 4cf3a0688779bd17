/*
 * Page sizes, of which only Letter and Legal are defined.
 */
package com.valraria.scanning.device;

public enum PaperSize {
	Letter,
	Legal
}
