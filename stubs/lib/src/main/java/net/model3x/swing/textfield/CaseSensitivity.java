// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing.textfield;

/** How a decorated text field treats letter case. */
public enum CaseSensitivity {
	/** The text is kept as typed. (The library spells it this way.) */
	Insensitve
}
