package standin.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class MixinClassLoaderTest {
    @Test
    void gameClassesLoadWithTheModsMixinsAppliedAndChecked() throws Exception {
        ClassLoader loader = MixinClassLoader.boot("standintest.mixins.json");
        Supplier<?> fixture = (Supplier<?>) Class.forName("net.minecraft.standintest.Fixture", true, loader)
                .getConstructor().newInstance();
        assertEquals("mod", fixture.get());

        String requirements = Class.forName("com.fenrimex.planariumview.core.diagnostics.MixinHealth", true, loader)
                .getMethod("requirements").invoke(null).toString();
        assertTrue(requirements.contains("label=FixtureMixin.get dans Fixture, state=OK"), requirements);
        assertTrue(requirements.contains("label=AbsentTargetMixin.run dans Absent, state=NOT_APPLICABLE"), requirements);
    }
}
