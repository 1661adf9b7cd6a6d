// Stand-in for Play services' PendingResult (the Play services library is not served here): a result
// that await() waits for.
package com.google.android.gms.common.api;

public interface PendingResult<R>
{
	R await();
}
