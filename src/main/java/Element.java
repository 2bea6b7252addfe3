import java.io.DataInputStream;
import java.io.IOException;

final class Element {

    byte type, layer, mode;
    int length;

    // shared work buffers
    protected static int[] currentValues = new int[3];
    protected static int[] scratchValues = new int[3]; // temporary buffer
    protected static int[] startValues = new int[3];
    protected static int[] defaultValues = new int[3];

    // frame element context
    short[][]   frames;

    // track element context
    int[][]     tracks;

    // children element context
    Element     target;
    int[]       params;
    int[][]     paramLists;

    // dot and beam element context
    int         color, size, offset;

    void load (DataInputStream in) throws IOException
    {
        // map the raw element data
        type             = (byte) in.readInt();
        layer            = (byte) in.readInt();
        mode             = (byte) in.readInt();
        length           = (int) in.readUnsignedShort();
        // element types: 0 frame, 1 track, 2 child, 3 dot, 4 beam
        switch (type)
        {
            case 0: loadFrames (in); break;
            case 1: loadTracks (in); break;
            case 2: loadChildren (in); break;
            case 3: loadSize (in); break;
            case 4: loadOffset (in); break;
        }
    }

    void apply (RenderState rs, int[] matrix, Object context)
    {
        rs.context = context;

        // start with the appropriate default matrix
        MathHelper.copyVector (rs.matrix, rs.getBaseMatrix());

        // modify the rendering matrix as per the composition mode
        if (null != matrix)
        {
            switch (mode)
            {
                case 0:
                    MathHelper.composeVectors (rs.matrix, matrix, rs.getBaseMatrix());
                    break;
                case 1:
                    MathHelper.copyVector (rs.matrix, matrix);
                    break;
            }
        }

        // calculate the actual rendering matrix applying this element
        transform (rs, rs.screenPosition);

        // perform derived actions
        switch (type)
        {
            case 2:
                updateChildren (rs, matrix, context);
                break;
        }
    }

    boolean advance (RenderState rs, int frames)
    {
        // clamp the frames to avoid advancing too far
        frames = Math.min (length - rs.time, frames);

        // run the animations for the frames delta
        switch (type)
        {
            case 1:
                updateTracks (rs, frames);
                break;
            case 2:
                return advanceChildren (rs, frames);
        }

        // advance the time counter, return whether it's still running
        return ((rs.time += frames) < length);
    }

    void render (RenderState rs, GraphicsContext gc, int layer)
    {
        // apply the current layer filter
        if (layer != this.layer) return;

        // render from the type specific context
        switch (type)
        {
            case 0:
                renderFrame (rs, gc);
                break;
            case 2:
                renderChild (rs, gc);
                break;
            case 3:
                drawSprite (rs, gc);
                break;
            case 4:
                drawBeam (rs, gc);
                break;
        }
    }

    void transform (RenderState rs, int[] output)
    {
        // initialize the transformation matrix as per the object composition mode
        int[] matrix = defaultValues;
        switch (mode)
        {
            case 0:
                MathHelper.addVectors (matrix, rs.matrix, rs.getBaseMatrix()); break;
            case 1:
                matrix = rs.matrix; break;
        }

        // transform the local origin to canvas space using the element stack
        MathHelper.addVectors (output, matrix, rs.origin);
    }

    void loadFrames (DataInputStream in) throws IOException
    {
        // look up the frame set referenced by this element
        frames = MathHelper.frameSets[in.readInt()];
    }

    void renderFrame (RenderState rs, GraphicsContext gc)
    {
        // get the current position of the point in canvas space
        if ((null == frames) || (0 == frames.length)) return;
        transform (rs, currentValues);

        // don't render if we are below the canvas
        if (currentValues[2] < 0) return;

        // draw the sprite over the canvas
        short[] node = frames[0];
        MathHelper.drawFrame (gc, node[node.length * Math.max(0, rs.time) / length], currentValues[0] >> 16, (currentValues[1] - currentValues[2]) >> 16);
    }

    void loadTracks (DataInputStream in) throws IOException
    {
        // read the array length
        tracks = new int[(int) in.readShort()][];

        // allocate aninmation groups
        for (int i=0; i<tracks.length; i++)
        {
            // 0: X0 coordinate | 1: Y0 coordinate | 2: Z0 coordinate
            // 3: type          | 4: length        | N/A
            int[] track = tracks[i] = new int[5];

            // read the track's animation type and length
            track[3] = in.readInt();
            track[4] = in.readUnsignedShort();

            // read the array's external position
            track[0] = in.readInt();
            track[1] = in.readInt();
            track[2] = in.readInt();
        }
    }

    boolean updateTracks (RenderState rs, int frames)
    {
        // init the output array
        transform (rs, currentValues);

        // update each track
        for (int i=0; i<tracks.length; i++)
        {
            // start updating based on the parent's current position
            int[] timers = rs.trackTimers;
            int[] track = tracks[i];
            MathHelper.addVectors (scratchValues, currentValues, track);

            // update the tracks based on their length
            for (timers[i] -= frames; timers[i] < 0; timers[i] += track[4])
            {
                MathHelper.spawnEffect (track[3], scratchValues, rs.context);
            }
        }

        // return success
        return true;
    }

    void loadChildren (DataInputStream in) throws IOException
    {
        // get the child referenced within the sprite
        target = MathHelper.elements[in.readInt()];

        // read the set of animation parameters
        paramLists = new int[(int) in.readShort()][];
        params = new int[4 * paramLists.length];
        for (int i=0; i<paramLists.length; i++)
        {
            params[i * 4 + 0] = in.readInt();
            params[i * 4 + 1] = in.readInt();
            params[i * 4 + 2] = in.readInt();
            params[i * 4 + 3] = in.readInt();
            paramLists[i] = new int[2 * in.readShort()];
            for (int j=0; j<paramLists[i].length; j++)
            {
                paramLists[i][j] = in.readInt();
            }
        }
    }

    void updateChildren (RenderState rs, int[] matrix, Object context)
    {
        // update all animation parameters
        for (int i=0; i<paramLists.length; i++)
        {
            int[] ranges = paramLists[i];
            int[] buffer = rs.paramValues[i];

            // pick each value randomly within base +/- spread
            for (int k=0; k<ranges.length; k+=2)
            {
                int delta = ranges[k + 1];
                buffer[k / 2] = ranges[k + 0] + MathHelper.random (2 * delta) - delta;
            }

            // cosine fades store a compensating offset
            switch (params[i * 4 +0])
            {
                case 2:
                    buffer[3] = -MathHelper.cosineWave (buffer[2], buffer[0], buffer[1]);
                    break;
            }
        }
    }

    boolean advanceChildren (RenderState rs, int frames)
    {
        int time = rs.time + frames;

        // update all animation parameters
        for (int i=0; i<paramLists.length; i++)
        {
            int kind = params[i * 4 +0];
            int timeOffset = params[i * 4 +1];
            int firstIndex = params[i * 4 +2];
            int secondIndex = params[i * 4 +3];
            applyTrack (rs, timeOffset + time, kind, firstIndex, secondIndex, rs.paramValues[i]);
        }

        // advance the target element within its own length
        rs.time = (rs.time % target.length);
        target.advance (rs, frames);
        rs.time = time;

        return rs.time < length;
    }

    void renderChild (RenderState rs, GraphicsContext gc)
    {
        // render the target with the cached element parameters
        int savedTime = rs.time;
        int savedMode = target.mode;
        rs.time = (rs.time) % target.length;
        target.mode = mode;
        target.render (rs, gc, target.layer);
        target.mode = (byte) savedMode;
        rs.time = savedTime;
    }

    void applyTrack (RenderState rs, int frames, int type, int firstIndex, int secondIndex, int[] values)
    {
        int v1 = 0, v2 = 0;
        // animation kinds: 0 linear, 1 circular, 2 cosine fade, 3 power fade
        switch (type)
        {
            case 0:
                v1 = values[1] + ((values[0] * frames) >> 10);
                break;
            case 1:
                MathHelper.polarToCartesian (values[0], (values[1] * frames) >> 10);
                v1 = MathHelper.resultX;
                v2 = MathHelper.resultY;
                break;
            case 2:
                v1 = MathHelper.cosineWave (values[2] + ((65536 * frames) >> 10), values[0], values[1]) + values[3];
                break;
            case 3:
                v1 = MathHelper.fixedMul (
                        MathHelper.fixedMul (values[1], Math.abs (MathHelper.sin ((values[0] * frames) >> 10))),
                        MathHelper.cos ((values[2] * frames) >> 10));
                break;
        }
        rs.setValue (firstIndex, v1);
        rs.setValue (secondIndex, v2);
    }

    void loadSize (DataInputStream in) throws IOException
    {
        // read the dot sprite parameters
        color = in.readInt();
        size  = in.readUnsignedByte();
    }

    void drawSprite (RenderState rs, GraphicsContext gc)
    {
        // get the current position of the point in canvas space
        transform (rs, currentValues);

        // don't render if we are below the canvas
        if (currentValues[2] < 0) return;

        // draw the dot on the canvas
        gc.setColor (color);
        gc.fillRect ((currentValues[0] >> 16) - size / 2, ((currentValues[1] - currentValues[2]) >> 16) - size / 2, size, size);
    }

    void loadOffset (DataInputStream in) throws IOException
    {
        // read the beam parameters
        color  = in.readInt();
        offset = in.readInt();
    }

    void drawBeam (RenderState rs, GraphicsContext gc)
    {
        // get the current position of the point in canvas space
        transform (rs, currentValues);

        // don't render if we are below the canvas
        if (currentValues[2] < 0) return;

        // measure the distance from the previous position and place the beam's start
        int dist = MathHelper.distance (currentValues[0] - rs.screenPosition[0], currentValues[1] - rs.screenPosition[1], currentValues[2] - rs.screenPosition[2]);
        MathHelper.blendVectors (scratchValues, rs.screenPosition, currentValues, -dist, 0, -offset);
        if (dist > 64) MathHelper.copyVector (rs.screenPosition, currentValues);

        // draw the beam on the canvas
        gc.setColor (color);
        gc.drawLine (scratchValues[0] >> 16, (scratchValues[1] - scratchValues[2]) >> 16,
                currentValues[0] >> 16, (currentValues[1] - currentValues[2]) >> 16);
    }
}
