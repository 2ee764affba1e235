/*
 * Possible outcomes of an inspection, kept in Inspection.inspectionResult.
 */
package com.ei.inspect.data;

public enum InspectionResult {
	UNINSPECTED, PASS, FAIL, FOLLOWUP, FOLLOWUPSUMP, FOLLOWUPLATERAL
}
