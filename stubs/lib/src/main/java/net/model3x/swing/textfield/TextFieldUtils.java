// Stand-in for the model3 utility library: only the members the project calls.
package net.model3x.swing.textfield;

import java.util.function.IntPredicate;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** Text field helpers. */
public class TextFieldUtils {

	/**
	 * Lets only the characters the acceptor accepts into the field, whether typed, pasted or set;
	 * the others are dropped. With CaseSensitivity.Insensitve the accepted text is kept as typed.
	 */
	public static void decorate(JTextField textField, final IntPredicate acceptor, CaseSensitivity caseSensitivity) {
		((AbstractDocument) textField.getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException {
				super.insertString(fb, offset, accepted(text), attrs);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				super.replace(fb, offset, length, accepted(text), attrs);
			}

			private String accepted(String text) {
				if (text == null) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				text.codePoints().filter(acceptor).forEach(sb::appendCodePoint);
				return sb.toString();
			}
		});
	}
}
