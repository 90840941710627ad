package cn.mireno.milk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** 桩服务器 (milkserver) 由 JVM 的类加载器加载, 各个 Robolectric 沙箱共用同一台 */
public class MilkTestRunner extends RobolectricTestRunner {

	public MilkTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("milkserver").build();
	}
}
