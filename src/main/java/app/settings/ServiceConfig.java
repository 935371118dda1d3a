/*
 * Immutable settings record with name, key, value, timestamp and label, implemented by AutoValue
 * and created through newBuilder().
 */
package app.settings;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ServiceConfig {
	public static final u8.a_2 adapter =
			new w8.d_2().j(ServiceConfigEncoder.CONFIG).i();

	public abstract String name();
	public abstract String key();
	public abstract String value();
	public abstract long timestamp();
	public abstract String label();

	@AutoValue.Builder
	public abstract static class ServiceConfigBuilder {
		/**
		 * The AutoValue-generated build() throws IllegalStateException if any of the five
		 * properties was never set, and the String setters reject null.
		 */
		public abstract ServiceConfig build();

		public abstract ServiceConfigBuilder setName(String value);
		public abstract ServiceConfigBuilder setKey(String value);
		public abstract ServiceConfigBuilder setValue(String value);
		public abstract ServiceConfigBuilder setTimestamp(long value);
		public abstract ServiceConfigBuilder setLabel(String value);
	}

	public static ServiceConfigBuilder newBuilder() {
		return new AutoValue_ServiceConfig.Builder();
	}
}
