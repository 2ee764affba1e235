package com.ei.inspect.services;

import com.ei.inspect.data.PlumbingStatus;

public class Util {
	// DNE reads "no" and the question in words ("no roof drain"); another status, its name in lower case.
	public static String resolveQuestionStatus(String member, PlumbingStatus status) {
		if(status == PlumbingStatus.DNE) {
			return "no " + member.replaceAll("([A-Z])", " $1").toLowerCase();
		}
		// NO_PUMP gives "no pump"; a null status throws here.
		return status.name().toLowerCase().replace('_', ' ');
	}
}
