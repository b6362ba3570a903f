/*
 * Holds a shared read-only list of five ascending retry intervals and a zero default.
 */
package com.siemens.notifier.callback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface RetryIntervals {

	List<Long> retryIntervals = Collections
			.unmodifiableList(Arrays.asList(30000L, 150000L, 330000L, 630000L, 1830000L));
	Long defaultInterval = 0L;
}
