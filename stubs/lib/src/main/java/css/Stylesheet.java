// Stand-in for the css styling library: only the members the project calls.
package css;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.plaf.UIResource;

/**
 * Rules that style a component tree. A selector is a component class's simple name (matching that
 * class and its subclasses) or "#name" (matching the component's name). Properties: font
 * (name-style-size, as Font.decode reads it), foreground and background (#rrggbb). A property the
 * code set itself (one that is not the look and feel's default) is kept.
 */
public class Stylesheet {

	/** The client property under which a styled root keeps its stylesheet. */
	static final String CLIENT_PROPERTY = Stylesheet.class.getName();

	private final List<Rule> _rules = new ArrayList<Rule>();

	static class Rule {
		final String _selector;
		final Map<String, String> _properties;

		Rule(String selector, Map<String, String> properties) {
			_selector = selector;
			_properties = properties;
		}

		boolean matches(Component component) {
			if (_selector.startsWith("#")) {
				return _selector.substring(1).equals(component.getName());
			}
			for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
				if (c.getSimpleName().equals(_selector)) {
					return true;
				}
			}
			return false;
		}
	}

	void addRule(String selector, Map<String, String> properties) {
		_rules.add(new Rule(selector, properties));
	}

	/** Styles the component and all below it, and remembers this stylesheet on it for CssHelper. */
	public void applyTo(Component root) {
		if (root instanceof JComponent) {
			((JComponent) root).putClientProperty(CLIENT_PROPERTY, this);
		}
		style(root);
	}

	private void style(Component component) {
		// Later rules win over earlier ones for the same property.
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (Rule rule : _rules) {
			if (rule.matches(component)) {
				properties.putAll(rule._properties);
			}
		}
		for (Map.Entry<String, String> property : properties.entrySet()) {
			String value = property.getValue();
			switch (property.getKey()) {
			case "font":
				if (isDefault(component.getFont())) {
					component.setFont(Font.decode(value));
				}
				break;
			case "foreground":
				if (isDefault(component.getForeground())) {
					component.setForeground(Color.decode(value));
				}
				break;
			case "background":
				if (isDefault(component.getBackground())) {
					component.setBackground(Color.decode(value));
				}
				break;
			default:
				break;
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				style(child);
			}
		}
	}

	private static boolean isDefault(Object value) {
		return value == null || value instanceof UIResource;
	}
}
