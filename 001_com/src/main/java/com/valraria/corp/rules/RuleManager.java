package com.valraria.corp.rules;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.cdl.CDLEntity;

/**
 * Applies the rule set of one batch (chosen by its company and batch type): the rule of a stage,
 * the next required stage, and the users who may receive the batch's files at a stage.
 */
public class RuleManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ScanBatch _batch;
	private transient RuleSet _ruleSet;

	public RuleManager(ScanBatch batch) {
		_batch = batch;
	}

	/** Loaded on first use, once the batch has its location and batch type. */
	public RuleSet getRuleSet() {
		if (_ruleSet == null) {
			CDLEntity cdl = _batch.location.get().getCDLEntity();
			_ruleSet = RuleSet.find(cdl.getCompany().getId(), _batch.getBatchType().getId());
		}
		return _ruleSet;
	}

	/** The rule of that stage; null for a null stage or a stage without a rule. */
	public Rule getRule(Stage stage) {
		return getRuleSet().getRule(stage);
	}

	/** The first required rule after the rule of that stage. */
	public Rule getNextRequiredRule(Stage stage) {
		return getRuleSet().getNextRequiredRule(stage);
	}

	/** The users holding the role of the stage's rule; none for a stage without a rule. */
	public Set<User> getPossibleUsers(Stage stage) {
		Set<User> users = new LinkedHashSet<User>();
		Rule rule = getRule(stage);
		if (rule != null) {
			for (User user : User.selectAll()) {
				if (rule.role.get() == null || user.roles.get().contains(rule.role.get())) {
					users.add(user);
				}
			}
		}
		return users;
	}

	public User getDefaultUser(Stage stage) {
		return getDefaultUser(getRule(stage));
	}

	/** The batch's coder for the coding queue, else the rule's default user; null without a rule. */
	public User getDefaultUser(Rule rule) {
		if (rule == null) {
			return null;
		}
		if (_batch.coder.get() != null && rule.getStage().equals(Stage.CodingQueue.get())) {
			return _batch.coder.get();
		}
		return rule.defaultUser.get();
	}
}
