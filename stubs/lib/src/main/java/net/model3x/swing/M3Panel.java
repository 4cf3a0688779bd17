// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** A JPanel laid out by MigLayout; children are added with MigLayout component constraints. */
public class M3Panel extends JPanel {

	private static final long serialVersionUID = 1L;

	public M3Panel() {
		super(new MigLayout());
	}

	public M3Panel(String layoutConstraints) {
		super(new MigLayout(layoutConstraints));
	}

	public M3Panel(String layoutConstraints, String columnConstraints) {
		super(new MigLayout(layoutConstraints, columnConstraints));
	}

	public M3Panel(String layoutConstraints, String columnConstraints, String rowConstraints) {
		super(new MigLayout(layoutConstraints, columnConstraints, rowConstraints));
	}

	public void setColumnConstraints(String columnConstraints) {
		((MigLayout) getLayout()).setColumnConstraints(columnConstraints);
		revalidate();
	}

	public void setRowConstraints(String rowConstraints) {
		((MigLayout) getLayout()).setRowConstraints(rowConstraints);
		revalidate();
	}
}
