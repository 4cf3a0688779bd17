// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

import net.miginfocom.swing.MigLayout;

/** The library's layout: MigLayout with its string constraints. */
public class M3Layout extends MigLayout {

	private static final long serialVersionUID = 1L;
}
