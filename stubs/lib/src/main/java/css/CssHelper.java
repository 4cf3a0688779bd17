// Stand-in for the css styling library: only the members the project calls.
package css;

import java.awt.Component;

import javax.swing.JComponent;

/** Finds the stylesheet that styles a component. */
public class CssHelper {

	/** The stylesheet applied to this component or its nearest styled ancestor; an empty one when there is none. */
	public static Stylesheet getStylesheet(Component component) {
		for (Component c = component; c != null; c = c.getParent()) {
			if (c instanceof JComponent) {
				Object stylesheet = ((JComponent) c).getClientProperty(Stylesheet.CLIENT_PROPERTY);
				if (stylesheet != null) {
					return (Stylesheet) stylesheet;
				}
			}
		}
		return new Stylesheet();
	}
}
