/*
 * Shows a lazily built, always-on-top Swing login window and reports its outcome to queued
 * callbacks. showLogin builds the frame once through init, shows it and queues a callback. The
 * Login button calls LoginTool.login and, on a non-null session id, fires loggedIn and disposes
 * the frame, while Cancel or closing the window fires cancelled. Each fire notifies and then
 * removes every queued callback, so a callback hears at most one outcome. withValidLogin skips the
 * window when the current session id already checks out.
 */
package com.valraria.client.tools.login;

import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.ui.EnterKeyListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.model3.collections.ListX;
import net.model3.guice.DependencyInjector;
import net.model3.lang.Visitor;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.swing.EventManager;
import net.model3x.swing.M3Panel;

import org.apache.http.client.methods.HttpPost;

@Singleton
public class LoginPopup {
	
	static final private Log logger = LogHelper.getLog(LoginPopup.class);
	
	@Inject
	LoginTool _loginTool;
	
	JFrame _frame;
	M3Panel _root;
	JTextField _username;
	JPasswordField _password;
	JButton _button;
	JButton _cancelButton;
	Exception _exception;
	HttpPost _post;
	EventManager<CallBack> _callbacks = EventManager.create();
	
	@Inject
	LoginPopup() {
		
	}
	
	/**
	 * Builds the components only on the first call; later calls reuse the same frame, so text
	 * typed earlier stays in the fields.
	 */
	private void init() {
		if (_frame==null) {
			_frame = new JFrame("Please Log In");
			_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			_frame.setAlwaysOnTop(true);
			// the modal "Server Unavailable" dialog, up after a 401 too, must not block the login
			_frame.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			_root = new M3Panel("ins 5");
			_username = new JTextField();
			_username.setPreferredSize(new Dimension(200, _username.getPreferredSize().height));
			_password = new JPasswordField();
			_button = new JButton(new AbstractAction("Login"){
	
				private static final long serialVersionUID = -7477110674530385773L;
	
				@Override
				public void actionPerformed(ActionEvent e) {
					String sessionId = null;
					// This message is kept only when login throws NotAuthorizedException or
					// returns null; any other exception replaces it with that exception's message.
					String failure = "Invalid username and/or password.";
					try {
						sessionId = _loginTool.login(_username.getText(), new String(_password.getPassword()));
					}
					catch (Exception ex) {
						logger.warn("login failed with ", ex);
						if (!(ex instanceof NotAuthorizedException)) {
							failure = "Unable to log in: " + ex.getMessage();
						}
					}
					// Fire before dispose: disposing triggers windowClosed, which fires cancelled,
					// but by then loggedIn has already removed the callbacks, so they do not also
					// hear a cancel.
					if (sessionId != null) {
						logger.debug("User {} login response received", _username.getText());
						fireLoggedIn(sessionId);
						_frame.dispose();
					} else {
						JOptionPane.showMessageDialog(_frame,
								failure,
								"Log in Failure", JOptionPane.ERROR_MESSAGE);
					}
				}	
			});
	
			_cancelButton = new JButton(new AbstractAction("Cancel") {
	
				private static final long serialVersionUID = -6394134803017473592L;
	
				@Override
				public void actionPerformed(ActionEvent e) {
					fireCancelled();
					_frame.dispose();
				}
			});
	
			
	
			_frame.add(_root);
	
			_root.add(new JLabel("Log in to DeployEdge\t"), "spanx, wrap");
	
			// One listener is shared by both fields, the button and the frame, and all of them are
			// tied to the Login button.
			EnterKeyListener enterKeyListener = new EnterKeyListener(_button);
			_root.add(new JLabel("Username"));
			_root.add(_username, "growx, wrap");
			_username.addKeyListener(enterKeyListener);
	
			_root.add(new JLabel("Password"));
			_root.add(_password, "growx, wrap");
			_password.addKeyListener(enterKeyListener);
	
			_root.add(_button);
			_button.addKeyListener(enterKeyListener);
	
			_root.add(_cancelButton);
	
			_frame.addKeyListener(enterKeyListener);
	
			_frame.pack();
			
			_frame.addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosed(WindowEvent e) {
					fireCancelled();
				}
			});
	
			// Centres the packed frame: a 1920x1080 screen and a 300x150 frame give x=810 and
			// y=465.
			Dimension windowSize = Toolkit.getDefaultToolkit().getScreenSize();
			int windowWidth = _frame.getSize().width;
			int windowHeight = _frame.getSize().height;
			
			int x = (windowSize.width-windowWidth)/2;
			int y = (windowSize.height-windowHeight)/2;
			_frame.setLocation(x, y);
		}
	}
	
	/**
	 * Dereferences _username, so init must already have run via showLogin; the field keeps
	 * whatever text it holds.
	 */
	public void forceSameUsername() {
		_username.setEnabled(false);
		_username.setEditable(false);
	}

	public void forceSameUsername(String username) {
		_username.setText(username);
		_username.setEnabled(false);
		_username.setEditable(false);
	}
	
	public void setUsername(String username) {
		_username.setText(username);
	}

	public void showLogin() {
		init();
		_frame.setVisible(true);
	}
	
	public boolean isVisible(){
		// False before the first showLogin, while no frame exists.
		return _frame!=null && _frame.isVisible();
	}
	
	public void showLogin(CallBack callback) {
		init();
		_frame.setVisible(true);
		// The callback is added after the frame is shown; the frame is not modal, so this call
		// returns at once and the callback waits for the user's action.
		_callbacks.addListener(callback);
	}

	static public interface CallBack {
		public void loggedIn(String sessionId);
		public void cancelled();
	}

	public void fireCancelled() {
		// Callbacks are collected during dispatch and removed afterwards, not inside the visitor,
		// so the listener list is not changed while it is being walked.
		final List<CallBack> deleteUs = ListX.create();
		_callbacks.safeDispatch(new Visitor<CallBack>() {
			@Override
			public void visit(CallBack v) {
				deleteUs.add(v);
				v.cancelled();
			}});
		for (CallBack callBack : deleteUs) {
			_callbacks.removeListener(callBack);
		}
	}

	public void fireLoggedIn(final String sessionId) {
		final List<CallBack> deleteUs = ListX.create();
		_callbacks.safeDispatch(new Visitor<CallBack>() {
			@Override
			public void visit(CallBack v) {
				deleteUs.add(v);
				v.loggedIn(sessionId);
			}
		});
		for (CallBack callBack : deleteUs) {
			_callbacks.removeListener(callBack);
		}
	}

	public void withValidLogin(CallBack callback){
		// isValidLogin can retry with five-second sleeps before answering, so this call may block
		// its thread for a while; a failed check falls back to the login window.
		String sessionId = DependencyInjector.getInstance(SessionIdProvider.class).get();
		if(_loginTool.isValidLogin(sessionId)){
			callback.loggedIn(sessionId);
		}else{
			showLogin(callback);
		}
	}
	
}
