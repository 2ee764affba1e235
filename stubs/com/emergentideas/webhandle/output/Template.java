package com.emergentideas.webhandle.output;

// Stand-in for the framework's Template: the method returns a template's name.
public @interface Template {
}
