// Stand-in for Google Play services' PendingResult: the result of a call, given by await().
package com.google.android.gms.common.api;

public interface PendingResult<R> {

	R await();
}
