// Stand-in for Mojang's (blaze3d) DefaultVertexFormat, written for this project's callers: the
// game's vertex layouts.
package com.mojang.blaze3d.vertex;

import static com.mojang.blaze3d.vertex.VertexFormatElement.COLOR;
import static com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL;
import static com.mojang.blaze3d.vertex.VertexFormatElement.POSITION;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV0;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV1;
import static com.mojang.blaze3d.vertex.VertexFormatElement.UV2;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(POSITION, COLOR, UV0, UV2, NORMAL);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(POSITION, COLOR, UV0, UV1, UV2, NORMAL);
    public static final VertexFormat PARTICLE = new VertexFormat(POSITION, UV0, COLOR, UV2);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(POSITION, COLOR);
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(POSITION, COLOR, UV2);

    private DefaultVertexFormat() {
    }
}
