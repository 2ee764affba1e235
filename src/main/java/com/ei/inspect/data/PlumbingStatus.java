/*
 * Status of a plumbing item; Util words DNE as "no" plus the item.
 */
package com.ei.inspect.data;

public enum PlumbingStatus {
	PROPER, IMPROPER, UNDETERMINED, DNE, FLEXHOSE, NO_PUMP
}
