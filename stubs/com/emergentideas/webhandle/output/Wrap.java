package com.emergentideas.webhandle.output;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Stand-in for the framework's Wrap: the page template a method's output goes into.
@Retention(RetentionPolicy.RUNTIME)
public @interface Wrap {
	String value();
}
