package com.fenrimex.planariumview.core.diagnostics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks injectors that are variants of one requirement, e.g. for different versions of a target.
 * The requirement passes when any variant is active, so the inactive variants do not report an error.
 */
@Retention(RetentionPolicy.CLASS) // MixinHealth reads annotations from the raw Mixin bytes.
@Target(ElementType.METHOD)
public @interface Alternative {
    /**
     * Variant name. register() prefixes it with the mixin's group, so the same name used in two
     * groups stays two separate requirements.
     */
    String value();
}
