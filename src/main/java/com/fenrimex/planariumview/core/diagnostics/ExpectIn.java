package com.fenrimex.planariumview.core.diagnostics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks injectors that only belong to some of the mixin's target classes. */
@Retention(RetentionPolicy.CLASS) // MixinHealth reads annotations from the raw Mixin bytes.
@Target(ElementType.METHOD)
public @interface ExpectIn {
    /** Target class names (dotted or slashed); a name also matches as the suffix after a '.' or '$'. */
    String[] value();
}
