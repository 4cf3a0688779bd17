package com.valraria.corp.rules;

import java.util.List;

import com.valraria.corp.BaseBusinessBean;
import com.valraria.corp.User;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/** The workflow rule of one stage in a rule set: where files may go next and who receives them. */
public class Rule extends BaseBusinessBean<Rule> {

	private static final long serialVersionUID = 1L;

	public final Property<Stage> stage = new ObservableProperty<Stage>(this);
	/** The stages a file may be moved to from this rule's stage. */
	public final IndexedProperty<Stage> allowedToStages = new IndexedProperty<Stage>(this);
	/** Whether every file passes this stage; the next stage of a file is the next required rule's. */
	public final Property<Boolean> required = new ObservableProperty<Boolean>(this, false);
	/** Whether moving a file to this stage always asks for the stage and user. */
	public final Property<Boolean> promptRequired = new ObservableProperty<Boolean>(this, false);
	/** Whether a file moved to this stage must be given to a user. */
	public final Property<Boolean> userRequired = new ObservableProperty<Boolean>(this, false);
	/** The role of the users who may receive files at this stage; null for every user. */
	public final Property<UserRole> role = new ObservableProperty<UserRole>(this);
	public final Property<User> defaultUser = new ObservableProperty<User>(this);

	/** The rule set this rule came from; set by the rule set that hands the rule out. */
	RuleSet _ruleSet;

	public Stage getStage() {
		return stage.get();
	}

	/** The first required rule after this one in its rule set; null when there is none. */
	public Rule nextRequiredRule() {
		List<Rule> rules = _ruleSet.rules();
		for (int i = rules.indexOf(this) + 1; i < rules.size(); i++) {
			if (rules.get(i).required.get()) {
				return rules.get(i);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Rule(" + getStage() + ")";
	}
}
