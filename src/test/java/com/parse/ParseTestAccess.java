package com.parse;

/** Same-package door to Parse's package-private test hooks. */
public final class ParseTestAccess {
	private ParseTestAccess() {
	}

	/** Parse.destroy(): lets the next test's application initialize Parse again. */
	public static void destroy() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// the command cache had no network permission at start, so no notifier to drop
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}

	/** The SDK retries failed requests from a 1 s delay, doubling; make that quick. */
	public static void fastRetries() {
		ParseRequest.setDefaultInitialRetryDelay(1);
	}
}
