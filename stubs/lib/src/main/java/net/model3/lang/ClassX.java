// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.lang.reflect.ParameterizedType;
import java.net.URL;

public class ClassX {

	public static String getShortName(Class<?> cls) {
		return cls.getSimpleName();
	}

	/** The type argument at index that cls gives its generic superclass, as in "class X extends Y<Doctor>". */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getParameterizedType(Class<?> cls, int index) {
		ParameterizedType type = (ParameterizedType) cls.getGenericSuperclass();
		return (Class<T>) type.getActualTypeArguments()[index];
	}

	/** A resource at the root of the class path, or null when there is none. */
	public static URL getResource(String name) {
		return Thread.currentThread().getContextClassLoader().getResource(name);
	}
}
