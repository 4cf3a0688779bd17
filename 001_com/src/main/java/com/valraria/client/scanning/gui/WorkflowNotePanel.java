/*
 * Provides one row for entering a workflow note, with a note-type combo box, a text field, an
 * Enter Note button and a Cancel button that starts hidden. The note types are queried once
 * through the scanning DAO and cached in a static list shared by every panel. Enter Note notifies
 * the listener only when a type is selected and the text is not blank, and clears the text
 * afterwards. Because enterPressed takes no arguments, the listener must read the type and text
 * through the getters during that call.
 */
package com.valraria.client.scanning.gui;

import com.valraria.corp.WorkflowNoteType;
import com.valraria.scanning.dao.ScanningDao;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.text.JTextComponent;

import net.model3.lang.StringX;

public class WorkflowNotePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Filled lazily on the first getNoteTypes call and then reused by all instances, so types
     * added later are not seen until this is reset.
     */
    static List<WorkflowNoteType> _noteTypes;

    /**
     * The first call loads every WorkflowNoteType through the DAO, and later calls return the same
     * cached list.
     */
    public static List<WorkflowNoteType> getNoteTypes() {
        if (_noteTypes == null)
            _noteTypes = ScanningDao.Impl.get()
                    .selectAll(WorkflowNoteType.class);
        return _noteTypes;
    }

    /**
     * Field initializers run before the constructor body, so creating the first panel is what
     * triggers the DAO query.
     */
    private EntityComboBoxModel<WorkflowNoteType> _noteTypeModel = new EntityComboBoxModel<WorkflowNoteType>(
            getNoteTypes());

    public interface Listener {
        void enterPressed();

        void cancelPressed();
    }

    private Listener _listener;

    /**
     * Creates new form WorkflowNotePanel
     */
    public WorkflowNotePanel(Listener listener) {
        setOpaque(false);
        initComponents();
        // Hidden by default; callers that want cancelling can show it through getCancelButton.
        _cancelButton.setVisible(false);
        _listener = listener;

        // Replaces the placeholder items set by initComponents with the cached note types.
        _noteTypeCB.setModel(_noteTypeModel);

        _enterNoteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both a note type and non-blank text are required; otherwise the click does
                // nothing and shows no message.
                if (_noteTypeModel.getSelectedEntity() != null
                        && StringX.isNotBlank(_noteTF.getText())) {
                    _listener.enterPressed();
                    // Cleared only after the listener returns, so the listener still sees the
                    // entered text.
                    _noteTF.setText("");
                }
            }
        });

        _cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _listener.cancelPressed();
            }
        });
    }

    public JButton getEnterNoteButton() {
        return _enterNoteButton;
    }

    public JButton getCancelButton() {
        return _cancelButton;
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Exposed so the listener can read the note text, since enterPressed passes nothing.
     */
    public JTextComponent getNoteTF() {
        return _noteTF;
    }

    public JComboBox getNoteTypeCB() {
        return _noteTypeCB;
    }

    public EntityComboBoxModel<WorkflowNoteType> getNoteTypeModel() {
        return _noteTypeModel;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        _enterNoteButton = new javax.swing.JButton();
        _noteTF = new javax.swing.JTextField();
        _noteTypeCB = new javax.swing.JComboBox();
        _typeLabel = new javax.swing.JLabel();
        _noteLabel = new javax.swing.JLabel();
        _cancelButton = new javax.swing.JButton();

        _enterNoteButton.setText("Enter Note");

        _noteTF.setColumns(35);

        _noteTypeCB.setModel(new javax.swing.DefaultComboBoxModel(new String[] {
                "Item 1", "Item 2", "Item 3", "Item 4" }));

        _typeLabel.setText("Type");

        _noteLabel.setText("Note");

        _cancelButton.setText("Cancel");

        GroupLayout layout = new GroupLayout(
                this);
        this.setLayout(layout);
        // Lays everything out on one row, with the combo box fixed at 149 px and the text field
        // starting at 310 px and absorbing any extra width.
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addComponent(_typeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(_noteTypeCB,
                                GroupLayout.PREFERRED_SIZE,
                                149,
                                GroupLayout.PREFERRED_SIZE)
                        .addGap(13, 13, 13).addComponent(_noteLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(_noteTF,
                                GroupLayout.DEFAULT_SIZE,
                                310, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(_enterNoteButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(_cancelButton)));
        // Every component is baseline-aligned in a single row, and the text field is held at 21 px
        // high.
        layout.setVerticalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING).addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(_enterNoteButton).addComponent(_noteTF,
                                GroupLayout.PREFERRED_SIZE,
                                21,
                                GroupLayout.PREFERRED_SIZE)
                        .addComponent(_noteTypeCB,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addComponent(_cancelButton).addComponent(_typeLabel).addComponent(_noteLabel)));
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton _cancelButton;
    private javax.swing.JButton _enterNoteButton;
    private javax.swing.JTextField _noteTF;
    private javax.swing.JComboBox _noteTypeCB;
    private javax.swing.JLabel _typeLabel;
    private javax.swing.JLabel _noteLabel;
    // End of variables declaration//GEN-END:variables

}
