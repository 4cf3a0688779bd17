// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.guice;

import java.util.ArrayList;
import java.util.List;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import net.model3.lang.ExceptionPropagator;

/**
 * The program's one Guice injector, created on first use from the modules added before then.
 * Each instance Guice builds or injects that implements LifeCycleListeners.Config is told
 * configComplete().
 */
public class DependencyInjector {
	static final List<Module> _modules = new ArrayList<Module>();
	static Injector _injector;

	/** Adds a module to the injector; only before its first use. */
	public static synchronized void addModule(Module module) {
		if (_injector != null)
			throw new IllegalStateException("the injector already exists");
		_modules.add(module);
	}

	public static synchronized Injector get() {
		if (_injector == null) {
			_modules.add(new LifeCycleModule());
			_injector = Guice.createInjector(_modules);
		}
		return _injector;
	}

	public static <T> T getInstance(Class<T> cls) {
		return get().getInstance(cls);
	}

	/** Fills the @Inject members of an object built elsewhere. */
	public static void inject(Object object) {
		get().injectMembers(object);
	}

	static class LifeCycleModule extends AbstractModule {
		@Override
		protected void configure() {
			bindListener(Matchers.any(), new TypeListener() {
				@Override
				public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
					if (LifeCycleListeners.Config.class.isAssignableFrom(type.getRawType())) {
						encounter.register(new InjectionListener<I>() {
							@Override
							public void afterInjection(I injectee) {
								try {
									((LifeCycleListeners.Config) injectee).configComplete();
								} catch (Exception e) {
									throw ExceptionPropagator.throwUnchecked(e);
								}
							}
						});
					}
				}
			});
		}
	}
}
