// Stand-in for the bean-properties library (net.java.dev.properties): only what the project calls.
package net.java.dev.properties.container;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dev.properties.Property;
import net.java.dev.properties.RProperty;

/** Registry of bean metadata: one context per public instance field of a bean class, in declaration order. */
public class BeanContainer {

	private static final BeanContainer INSTANCE = new BeanContainer();

	private final Map<Class<?>, BeanContext> _contexts = new ConcurrentHashMap<Class<?>, BeanContext>();

	public static BeanContainer get() {
		return INSTANCE;
	}

	public BeanContext getContext(Class<?> beanClass) {
		return _contexts.computeIfAbsent(beanClass, BeanContext::new);
	}

	/** The context of the field of this bean that holds the given property object. */
	public IPropertyContext contextOf(Object bean, Object property) {
		for (IPropertyContext ctx : getContext(bean.getClass()).getProperties()) {
			if (((FieldContext) ctx).read(bean) == property) {
				return ctx;
			}
		}
		throw new IllegalStateException("property is not a public field of " + bean.getClass().getName());
	}

	/** The properties of one bean class. */
	public static class BeanContext {
		private final List<IPropertyContext> _properties = new ArrayList<IPropertyContext>();

		BeanContext(Class<?> beanClass) {
			List<Class<?>> hierarchy = new ArrayList<Class<?>>();
			for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
				hierarchy.add(0, c);
			}
			for (Class<?> c : hierarchy) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						_properties.add(new FieldContext(field));
					}
				}
			}
		}

		public List<IPropertyContext> getProperties() {
			return _properties;
		}

		public IPropertyContext getProperty(String name) {
			for (IPropertyContext ctx : _properties) {
				if (ctx.getName().equals(name)) {
					return ctx;
				}
			}
			throw new IllegalArgumentException("no property " + name);
		}
	}

	static class FieldContext implements IPropertyContext {
		private final Field _field;

		FieldContext(Field field) {
			_field = field;
		}

		Object read(Object bean) {
			try {
				return _field.get(bean);
			}
			catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		public String getName() {
			return _field.getName();
		}

		public String getDisplayName() {
			String name = getName();
			StringBuilder sb = new StringBuilder().append(Character.toUpperCase(name.charAt(0)));
			for (int i = 1; i < name.length(); i++) {
				char ch = name.charAt(i);
				if (Character.isUpperCase(ch) && !Character.isUpperCase(name.charAt(i - 1))) {
					sb.append(' ');
				}
				sb.append(ch);
			}
			return sb.toString();
		}

		public Class<?> getType() {
			if (!RProperty.class.isAssignableFrom(_field.getType())) {
				return _field.getType();
			}
			Type type = _field.getGenericType();
			if (type instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (arg instanceof ParameterizedType) {
					arg = ((ParameterizedType) arg).getRawType();
				}
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
			}
			return Object.class;
		}

		/** The bean's property object; a plain field is wrapped so it reads and writes like one. */
		public Object getProperty(final Object bean) {
			Object value = read(bean);
			if (value instanceof RProperty) {
				return value;
			}
			return new Property<Object>() {
				public Object get() {
					return read(bean);
				}

				public void set(Object v) {
					try {
						_field.set(bean, v);
					}
					catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}

				public IPropertyContext getContext() {
					return FieldContext.this;
				}
			};
		}
	}
}
