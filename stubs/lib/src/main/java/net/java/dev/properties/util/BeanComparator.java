// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties.util;

import java.util.Comparator;

import net.java.dev.properties.RProperty;
import net.java.dev.properties.container.IPropertyContext;

/** Orders beans by the values of the given properties (read on each compared bean through its context). */
public class BeanComparator {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Comparator<T> create(RProperty<?>... properties) {
		return (a, b) -> {
			for (RProperty<?> property : properties) {
				IPropertyContext ctx = property.getContext();
				Comparable va = (Comparable) ((RProperty<?>) ctx.getProperty(a)).get();
				Comparable vb = (Comparable) ((RProperty<?>) ctx.getProperty(b)).get();
				int result = va == null ? (vb == null ? 0 : -1) : (vb == null ? 1 : va.compareTo(vb));
				if (result != 0) {
					return result;
				}
			}
			return 0;
		};
	}
}
