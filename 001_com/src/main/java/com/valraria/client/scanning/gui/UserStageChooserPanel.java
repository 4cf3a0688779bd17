/*
 * Shows a dialog panel that lets the user pick a stage to move a patient file to, and then a user
 * for that stage. The stage list comes from the allowed target stages of the file's current rule.
 * It is then narrowed by the logged-in user's permissions, and the file's own stage is always
 * kept. Choosing a stage reloads the user list from the file's rule manager and preselects that
 * stage's default user. Each stage or user change reruns the validation in updateErrorMessages,
 * and Okay reaches the listener only while no error label is visible.
 */
package com.valraria.client.scanning.gui;

import com.valraria.corp.PatientFile;
import com.valraria.corp.User;
import com.valraria.corp.rules.Rule;
import com.valraria.corp.rules.Stage;
import com.valraria.corp.rules.UserRole;
import com.valraria.util.UserContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import net.java.dev.properties.util.BeanComparator;
import net.model3.bean.converters.ConverterAdapter;
import net.model3.collections.ListX;
import net.model3.collections.SetX;
import net.model3.util.StringJoiner;

public class UserStageChooserPanel extends JPanel 
{
	private static final long serialVersionUID = 547804965330014055L;
	
	private final EntityComboBoxModel<Stage> _stageModel = new EntityComboBoxModel<Stage>();
	private final EntityComboBoxModel<User> _userModel = new EntityComboBoxModel<User>();
	private final PatientFile _visit;
	/**
	 * Starts as a no-op so the buttons can be pressed before setListener is called without
	 * dereferencing null.
	 */
	private Listener _listener = new Listener()
	{
		@Override public void cancelPressed() {}
		@Override public void okayPressed(Stage stage, User user) {}
	};
	
	/**
	 * initComponents must run first because initPartDeux wires models and listeners onto the
	 * widgets it creates; the initial stage is selected only after the stage model has its items.
	 */
	public UserStageChooserPanel(PatientFile pf, Stage stage)
	{
		_visit = pf;
		initComponents();
		initPartDeux();

		setOpaque(true);
		setBackground(Color.white);

		_stageModel.setSelectedEntity(stage);
	}
	
	public void setListener(Listener listener)
	{
		_listener = listener;
	}

	private void initPartDeux()
	{
		Rule rule = _visit.currentRule();

		_stageMsg.setForeground(Color.RED);
		_userMsg.setForeground(Color.RED);

		// Renders each user as its toString followed by its role ids, so a user with roles A and B
		// shows as "name - A, B".
		_userModel.setConverter(new ConverterAdapter<User>()
		{
			@Override public String valueToString(User user) 
			{
				return user.toString() + " - " + new StringJoiner(user.roles, ", ", new ConverterAdapter<UserRole>()
				{
					@Override public String valueToString(UserRole role) 
					{
						return role.id.get();
					}
				});
			}
		});
		
		// Candidate stages start as every stage the current rule allows moving to.
		List<Stage> stages = ListX.create(rule.allowedToStages);
		
		// Only managers may offer Canceled as a target.
		if (!UserContext.Impl.get().getUser().isManager())
			stages.remove(Stage.Canceled.get());

		// Users who cannot do data entry may not choose DataEntryComplete.
		if (!UserContext.Impl.get().getUser().canDoDataEntry())
			stages.remove(Stage.DataEntryComplete.get());
		
		// Keeps the file's current stage selectable even when the rule or the filters above leave
		// it out; it is appended after the others.
		if (!stages.contains(_visit.stage.get()))
			stages.add(_visit.stage.get());
		
		_stageModel.setItems(stages);
		
		// A null stage is a valid choice; the stage listener turns it into an empty user list.
		_stageModel.setNullable(true);
		_stageCB.setModel(_stageModel);
		_userCB.setModel(_userModel);
	
		// On each stage change the user choices are rebuilt, so a user picked for an earlier stage
		// does not carry over.
		_stageCB.addActionListener(new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
				Stage stage = _stageModel.getSelectedEntity();
				
            	Set<User> users;
            	
            	// With no stage there is no one to ask the rule manager about, so the user list is
            	// emptied.
            	if (stage != null)
            		users = _visit.getRuleManager().getPossibleUsers(stage);
            	else
            		users = SetX.create();
				
				List<User> sortedUsers = ListX.create(users);
				// Orders users by their description property so the list reads alphabetically.
				Collections.sort(sortedUsers, BeanComparator.create(User.Meta.description));
				_userModel.setItems(sortedUsers);

				if (stage != null)
				{
					// Preselects the rule manager's default user for the stage, which may leave
					// the user empty and trigger the required-user message below.
					User def = _visit.getRuleManager().getDefaultUser(stage);
					_userModel.setSelectedEntity(def);
				}
				
				updateErrorMessages();
            }
		});
	
		_userCB.addActionListener(new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
				updateErrorMessages();
            }
		});
	
		_okayButton.addActionListener(new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
				okayPressed();
            }
		});
	
		_cancelButton.addActionListener(new ActionListener()
		{
            @Override
            public void actionPerformed(ActionEvent e)
            {
                _listener.cancelPressed();
            }
		});
		
		// Runs once at startup so the placeholder text set by initComponents is hidden before the
		// panel is shown.
		updateErrorMessages();
	}
	
	private void okayPressed()
	{
		// Okay is ignored while any error label is showing. With no stage chosen no message
		// appears, so the listener can receive a null stage and a null user.
		if (_userMsg.isVisible() || _stageMsg.isVisible()) return;
		_listener.okayPressed(_stageModel.getSelectedEntity(), _userModel.getSelectedEntity());
	}

	/**
	 * Hides both labels, then shows the user message only when a stage is chosen, the rule for
	 * that stage has userRequired set, and no user is selected. For example, stage S with a
	 * required-user rule and an empty user box shows the message, while a null stage never does.
	 */
	void updateErrorMessages()
	{
		User user = _userModel.getSelectedEntity();
		Stage stage = _stageModel.getSelectedEntity();

		_userMsg.setVisible(false);
		_stageMsg.setVisible(false);

		Rule rule = _visit.getRuleManager().getRule(stage);
		
		// getRule may be asked about a null stage; a null rule counts as not requiring a user.
		boolean userRequired = rule != null && rule.userRequired.get();
		
		if (stage != null && userRequired && user == null)
		{
			_userMsg.setVisible(true);
			_userMsg.setText("You must select the user to transfer to.");
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        _userLabel = new javax.swing.JLabel();
        _userCB = new javax.swing.JComboBox();
        _stageCB = new javax.swing.JComboBox();
        _stageLabel = new javax.swing.JLabel();
        _okayButton = new javax.swing.JButton();
        _cancelButton = new javax.swing.JButton();
        _instructionLabel = new javax.swing.JLabel();
        _userMsg = new javax.swing.JLabel();
        _stageMsg = new javax.swing.JLabel();

        _userLabel.setText("User");

        _userCB.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        _stageCB.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        _stageLabel.setText("Stage");

        _okayButton.setText("Okay");

        _cancelButton.setText("Cancel");

        _instructionLabel.setText("Choose the stage then user.");

        _userMsg.setText("jLabel4");

        _stageMsg.setText("jLabel4");

        // Horizontally, the labels sit in a right-aligned column beside a column of combo boxes
        // and buttons, and the two messages are indented 44 px below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(_stageLabel)
                                    .addComponent(_userLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(_okayButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(_cancelButton))
                                    .addComponent(_stageCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(_userCB, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE)))
                            .addComponent(_instructionLabel)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(44, 44, 44)
                        .addComponent(_userMsg))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(44, 44, 44)
                        .addComponent(_stageMsg)))
                .addContainerGap(56, Short.MAX_VALUE))
        );
        // Vertically the order is the instruction, the stage row, the stage message, the user row,
        // the user message, then the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_instructionLabel)
                .addGap(17, 17, 17)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(_stageLabel)
                    .addComponent(_stageCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_stageMsg)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(_userLabel)
                    .addComponent(_userCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_userMsg)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(_okayButton)
                    .addComponent(_cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    Stage getStage()
    {
        return _stageModel.getSelectedEntity();
    }
    
    void setStage(Stage stage)
    {
        _stageModel.setSelectedEntity(stage);
    }

    void setUser(User user)
    {
        _userModel.setSelectedEntity(user);
    }

    User getUser()
    {
        return _userModel.getSelectedEntity();
    }
    
    /**
     * Receives the final selection on Okay; either argument may be null as described in
     * okayPressed.
     */
    public interface Listener
    {
		void okayPressed(Stage stage, User user);
		void cancelPressed();
    }


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton _cancelButton;
    private javax.swing.JButton _okayButton;
    /**
     * Raw combo boxes whose placeholder models are replaced by the entity models in initPartDeux.
     */
    private javax.swing.JComboBox _stageCB;
    private javax.swing.JLabel _stageMsg;
    private javax.swing.JComboBox _userCB;
    /**
     * Shown in red by updateErrorMessages when a required user is missing.
     */
    private javax.swing.JLabel _userMsg;
    private javax.swing.JLabel _userLabel;
    private javax.swing.JLabel _stageLabel;
    private javax.swing.JLabel _instructionLabel;
    // End of variables declaration//GEN-END:variables
}
