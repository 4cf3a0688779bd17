package com.valraria.corp.rules;

import java.util.List;

import com.valraria.corp.BaseBusinessBean;
import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * The workflow of the batches of a company and batch type: one rule per stage, in workflow
 * order, starting with the ScanningInProgress rule.
 */
public class RuleSet extends BaseBusinessBean<RuleSet> {

	private static final long serialVersionUID = 1L;

	/** The company whose batches use this rule set; null for every company. */
	public final Property<String> companyId = new ObservableProperty<String>(this);
	/** The batch type whose batches use this rule set; null for every batch type. */
	public final Property<String> batchTypeId = new ObservableProperty<String>(this);
	public final IndexedProperty<Rule> rules = new IndexedProperty<Rule>(this);

	/** The first stored rule set for that company and batch type; null when none fits. */
	static RuleSet find(String companyId, String batchTypeId) {
		for (RuleSet ruleSet : ScanningDao.Impl.get().selectAll(RuleSet.class)) {
			if ((ruleSet.companyId.get() == null || ruleSet.companyId.get().equals(companyId))
					&& (ruleSet.batchTypeId.get() == null || ruleSet.batchTypeId.get().equals(batchTypeId))) {
				return ruleSet;
			}
		}
		return null;
	}

	/** The rules, each knowing this rule set. */
	List<Rule> rules() {
		for (Rule rule : rules) {
			rule._ruleSet = this;
		}
		return rules.get();
	}

	/** The rule of that stage; null for a null stage or a stage without a rule. */
	Rule getRule(Stage stage) {
		for (Rule rule : rules()) {
			if (rule.getStage().equals(stage)) {
				return rule;
			}
		}
		return null;
	}

	Rule getNextRequiredRule(Stage stage) {
		return getRule(stage).nextRequiredRule();
	}

	/** Coding is required when the coding queue's rule is. */
	public boolean isCodingRequired() {
		Rule coding = getRule(Stage.CodingQueue.get());
		return coding != null && coding.required.get();
	}

	/** The rule of the stage a batch enters when scanning is finished. */
	public Rule getPostScanningRule() {
		return getNextRequiredRule(Stage.ScanningInProgress.get());
	}
}
