// Stand-in for Voxy's VoxyConfig, written for this project's callers: whether Voxy renders, and
// how far (in sections of 32 x 4 blocks).
package me.cortex.voxy.client.config;

public class VoxyConfig {
    public static VoxyConfig CONFIG = new VoxyConfig();
    public boolean enabled = true;
    public int sectionRenderDistance = 16;

    public boolean isRenderingEnabled() {
        return enabled;
    }
}
