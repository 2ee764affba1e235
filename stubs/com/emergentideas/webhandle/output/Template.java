package com.emergentideas.webhandle.output;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Stand-in for the framework's Template: the method returns a template's name.
@Retention(RetentionPolicy.RUNTIME)
public @interface Template {
}
