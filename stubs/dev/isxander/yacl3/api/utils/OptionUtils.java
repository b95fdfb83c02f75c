// Stand-in for YACL's OptionUtils, written for this project's callers: visits every option of a
// config, category by category.
package dev.isxander.yacl3.api.utils;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;

import java.util.function.Consumer;

public final class OptionUtils {
    private OptionUtils() {
    }

    public static void forEachOptions(YetAnotherConfigLib config, Consumer<Option<?>> consumer) {
        for (ConfigCategory category : config.categories()) {
            category.options().forEach(consumer);
            for (OptionGroup group : category.groups()) group.options().forEach(consumer);
        }
    }
}
