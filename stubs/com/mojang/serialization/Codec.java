// Stand-in for Mojang's DataFixerUpper Codec, written for this project's callers: a codec handed to
// another mod by reflection; the project only names the string codec.
package com.mojang.serialization;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
    };
}
