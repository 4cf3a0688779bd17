/*
 * Builds a white title bar with a bold label on the left and, on one row to the right, Reindex,
 * Update Stage, Finish, a previous button, a drop-down and a next button. No listeners are
 * attached here. The getters hand out each control so the owning code can set the label, fill the
 * drop-down and wire the buttons. The constructor runs initComponents first, so the getters never
 * return null.
 */
package com.valraria.client.scanning.gui;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class CodingTitlePanel extends JPanel {
	private static final long serialVersionUID = -8057155780682559484L;
	
	private JButton _finishedButton;
	private JButton _nextPatientFileButton;
	private JComboBox _patientFilesDropDown;
	private JButton _prevPatientFileButton;
	private JButton _reindexButton;
	private JLabel _titleLabel;
	private JButton _updateStageButton;
	
	/** Creates new form CodingTitlePanel */
	public CodingTitlePanel() {
		initComponents();
		// Set after the components are built and applies to the panel itself.
		setBackground(Color.white);
	}
	
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">
	private void initComponents() {
		
		_titleLabel = new JLabel();
		_prevPatientFileButton = new JButton();
		_patientFilesDropDown = new JComboBox();
		_nextPatientFileButton = new JButton();
		_finishedButton = new JButton();
		_updateStageButton = new JButton();
		_reindexButton = new JButton();

		_titleLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
		_titleLabel.setText("jLabel10");

		// The navigation and Finish buttons cannot take keyboard focus, so clicking them leaves
		// focus where it was. Update Stage and Reindex stay focusable.
		_prevPatientFileButton.setFocusable(false);
		// Narrow side insets of 4 keep the arrow buttons small. Finish uses 8 on each side.
		_prevPatientFileButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
		_prevPatientFileButton.setText("<<");

		// The drop-down's minimum and maximum are both its preferred size, so the layout never
		// stretches it.
		_patientFilesDropDown.setModel(new javax.swing.DefaultComboBoxModel(new String[] {
			"Item 1", "Item 2", "Item 3", "Item 4"
		}));
		_patientFilesDropDown.setFocusable(false);

		_nextPatientFileButton.setFocusable(false);
		_nextPatientFileButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
		_nextPatientFileButton.setText(">>");

		_finishedButton.setFocusable(false);
		_finishedButton.setMargin(new java.awt.Insets(2, 8, 2, 8));
		_finishedButton.setText("Finish");

		_updateStageButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
		_updateStageButton.setText("Update Stage");

		_reindexButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
		_reindexButton.setText("Reindex");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Everything sits in one horizontal sequence. The gap after the label prefers 195 pixels
		// but may grow without limit, so it takes any spare width. That keeps the label at the
		// left and the buttons packed together at the right.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup().addComponent(_titleLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 195, Short.MAX_VALUE).addComponent(
								_reindexButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(_updateStageButton).addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED).addComponent(_finishedButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
												_prevPatientFileButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(_patientFilesDropDown, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(_nextPatientFileButton)));
		// Vertically all seven components share one baseline-aligned row.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(_titleLabel).addComponent(_nextPatientFileButton).addComponent(_patientFilesDropDown,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(_prevPatientFileButton).addComponent(_finishedButton).addComponent(
										_updateStageButton).addComponent(_reindexButton)));
	}// </editor-fold>
	
	/**
	 * Each getter returns the single instance made in initComponents.
	 */
	public JComboBox getPatientFilesDropDown() {
		return _patientFilesDropDown;
	}
	
	public JButton getNextPatientFileButton() {
		return _nextPatientFileButton;
	}
	
	public JButton getPrevPatientFileButton() {
		return _prevPatientFileButton;
	}
	
	public JLabel getTitleLabel() {
		return _titleLabel;
	}
	
	public JButton getFinishButton() {
		return _finishedButton;
	}
	
	public JButton getUpdateStageButton() {
		return _updateStageButton;
	}
	
	public JButton getReindexButton() {
		return _reindexButton;
	}
	
}
