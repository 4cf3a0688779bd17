// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.guice;

public class LifeCycleListeners {

	/** Told by DependencyInjector, once, when Guice has built or injected the instance. */
	public interface Config {
		void configComplete() throws Exception;
	}
}
