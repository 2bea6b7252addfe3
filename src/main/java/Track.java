/*
 * Plays one effect definition against a RenderState: read loads it from a stream, apply places it
 * relative to an owner, advance steps time and render draws it. kind picks the behaviour: a tile
 * clip (0), an emitter that spawns effects at offsets (1), a wrapper that drives a linked track
 * with randomised motion segments (2), a square marker (3) or a line streak (4). mode decides
 * whether positions follow the source or stay absolute.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Track {
    private byte kind;
    private byte drawLayer;
    private byte mode;
    private int length;
    /**
     * Scratch vectors shared by every Track; their contents hold only until the next resolve or
     * render call.
     */
    public static int[] tempVectorA = new int[3];
    public static int[] tempVectorB = new int[3];
    public static int[] defaultVector = new int[3];
    private short[][] frames;
    private int[][] keys;
    private Track linked;
    private int[] params;
    private int[][] segments;
    private int colour;
    private int markerSize;
    private int speed;
    
    /**
     * Layout: kind, drawLayer and mode as ints cut to a byte, then the length as an unsigned short,
     * then a payload that depends on kind.
     */
    public final void read(DataInputStream in) throws IOException {
        this.kind = (byte)in.readInt();
        this.drawLayer = (byte)in.readInt();
        this.mode = (byte)in.readInt();
        this.length = in.readUnsignedShort();
        switch (this.kind) {
          case 0: 
            this.frames = GameCanvas.tileClip[in.readInt()];
            return;
          case 1: 
            // Each key holds an offset vector in slots 0 to 2, the effect id to spawn in slot 3
            // and the repeat interval in slot 4, so addVec can use the key directly as a vector.
            this.keys = new int[in.readShort()][];
            for (int i = 0; i < this.keys.length; i++) {
              int[] key;
              int[][] keyTable = this.keys;
              int[] newKey = new int[5]; key = newKey;
              keyTable[i] = newKey;
              key[3] = in.readInt();
              key[4] = in.readUnsignedShort();
              key[0] = in.readInt();
              key[1] = in.readInt();
              key[2] = in.readInt();
            }
            return;
          case 2: 
            this.linked = GameCanvas.effectDefs[in.readInt()];
            this.segments = new int[in.readShort()][];
            // Four ints per segment: motion type, time offset, and the parameter codes that
            // receive the first and second outputs.
            this.params = new int[this.segments.length * 4];
            for (int i = 0; i < this.segments.length; i++)
            {
              this.params[(i << 2)] = in.readInt();
              this.params[(i << 2) + 1] = in.readInt();
              this.params[(i << 2) + 2] = in.readInt();
              this.params[(i << 2) + 3] = in.readInt();
              this.segments[i] = new int[in.readShort() * 2];
              for (int j = 0; j < this.segments[i].length; j++) {
                this.segments[i][j] = in.readInt();
              }
            }
            return;
          case 3: 
            this.colour = in.readInt();
            this.markerSize = in.readUnsignedByte();
            return;
          case 4: 
            this.colour = in.readInt();
            this.speed = in.readInt();
            break;
        }
      }
    
    public final void apply(RenderState s, int[] spawnPos, Object owner)
    {
        s.source = owner;
        GameCanvas.copyVec(s.vector, s.getSourceVector());
        if (null != spawnPos) {
            // Mode 0 stores spawnPos as an offset from the source, which resolve adds back, so the
            // effect follows its owner; mode 1 stores spawnPos as an absolute position.
            switch (this.mode) {
              case 0: 
                GameCanvas.subVec(s.vector, spawnPos, s.getSourceVector());
                break;
              case 1: 
                GameCanvas.copyVec(s.vector, spawnPos);
                break;
            }
        }
        resolve(s, s.anchor);
        switch (this.kind) {
          case 2: 
            for (int i = 0; i < this.segments.length; i++)
            {
              int[] segDef = this.segments[i];
              int[] segVals = s.segmentValues[i];
              // each pair is a base value and a spread around it
              for (int j = 0; j < segDef.length; j += 2)
              {
                int randomInput = segDef[(j + 1)];
                segVals[(j / 2)] = (segDef[j] + GameCanvas.randomInt(randomInput << 1) - randomInput);
              }
              switch (this.params[(i << 2)]) {
                case 2: 
                  // Chosen so that motion type 2 in advance gives 0 when t is zero, because
                  // vals[3] cancels scaledDelta of vals[2].
                  segVals[3] = (-GameCanvas.scaledDelta(segVals[2], segVals[0], segVals[1]));
                  break;
                }
            }
          }
        }
    
    
    public final boolean advance(RenderState s, int delta) {
        // Clamps the step so that position never passes length: length 100, position 95 and delta
        // 10 give a step of 5.
        delta = Math.min(this.length - s.position, delta);
        switch (this.kind) {
          case 2: 
            int effectPosition = s.position + delta;
            for (int i = 0; i < this.segments.length; i++)
            {
              int[] vals = s.segmentValues[i];
              int t = this.params[((i << 2) + 1)] + effectPosition;
              int first = 0;
              int second = 0;
              switch (this.params[(i << 2)]) {
                case 0: 
                  first = (vals[0] * t >> 10) + vals[1];
                  break;
                case 1: 
                  // computeSinCos leaves its results in the static polarX and polarY, so they must
                  // be read before the next call.
                  GameCanvas.computeSinCos(vals[0], vals[1] * t >> 10);
                  first = GameCanvas.polarX;
                  second = GameCanvas.polarY;
                  break;
                case 2: 
                  first = GameCanvas.scaledDelta(vals[2] + (t * 65536 >> 10), vals[0], vals[1]) + vals[3];
                  break;
                case 3: 
                  first = GameCanvas.mulFixed(GameCanvas.mulFixed(vals[1], Math.abs(GameCanvas.polynomial(vals[0] * t >> 10))), GameCanvas.sinOf(vals[2] * t >> 10));
                  break;
                }
              // second stays 0 for motion types that produce only one value; a parameter code of 0
              // discards it.
              s.setParameter(this.params[((i << 2) + 2)], first);
              s.setParameter(this.params[((i << 2) + 3)], second);
            }
            // The linked track loops by running on the position wrapped into its own length, and
            // the wrapper's position is then set to the new time.
            s.position %= this.linked.length;
            this.linked.advance(s, delta);
            s.position = effectPosition;
            if (s.position >= this.length) {
                return false;
            }
            return true;
          case 1: 
            resolve(s, tempVectorA);
            for (int i = 0; i < this.keys.length; i++)
            {
              int[] vals = s.values;
              int[] key = this.keys[i];
              GameCanvas.addVec(tempVectorB, tempVectorA, key);
              // values[i] counts down to the next spawn: with interval 30, count 5 and delta 40 it
              // spawns twice and ends at 25. An interval of zero never leaves the loop, and values
              // has room for at most eight keys.
              vals[i] -= delta;
              while (vals[i] < 0) {
                GameCanvas.spawnEffect(key[3], tempVectorB, s.source);
                vals[i] += key[4];
              }
            }
          }
        s.position += delta;
        if (s.position >= this.length) {
            return false;
        }

        return true;
    }
    
    /**
     * Draws only on the layer given by drawLayer.
     */
    public final void render(RenderState s, Painter g, int layer) {
        if (layer != this.drawLayer) {
            return;
        }
        short[] frame;
        switch (this.kind) {
          case 2: 
            int oldPosition = s.position;
            byte oldMode = this.linked.mode;
            // Draws the linked track at the wrapped position, in this track's mode and on the
            // linked track's own layer, then restores both so the linked definition is unchanged.
            s.position %= this.linked.length;
            this.linked.mode = this.mode;
            this.linked.render(s, g, this.linked.drawLayer);
            this.linked.mode = oldMode;
            s.position = oldPosition;
            return;
          case 0: 
            if ((null == this.frames) || (0 == this.frames.length)) {
                return;
            }
            resolve(s, tempVectorA);
            // Coordinates are 16.16 fixed point; height z is subtracted from y so it raises the
            // drawing, and a negative z skips drawing.
            if (tempVectorA[2] >= 0) {
              // Frames are spread evenly over length: four frames, length 100 and position 50 pick
              // frame 2.
              int frameNum = Math.max(0, s.position) * (frame = this.frames[0]).length / this.length;
              GameCanvas.drawFrame(g, frame[frameNum], tempVectorA[0] >> 16, tempVectorA[1] - tempVectorA[2] >> 16);
            }
            break;
          case 3: 
            resolve(s, tempVectorA);
            if (tempVectorA[2] >= 0) {
              g.setColor(this.colour);
              g.fillRect((tempVectorA[0] >> 16) - this.markerSize / 2, (tempVectorA[1] - tempVectorA[2] >> 16) - this.markerSize / 2, this.markerSize, this.markerSize);
            }
            return;
          case 4: 
            resolve(s, tempVectorA);
            if (tempVectorA[2] >= 0)
            {
              // The line ends at a point computed from the anchor, the current point, the distance
              // and speed; once the distance exceeds 64, the anchor moves to the current point.
              int d = GameCanvas.approxLength3(tempVectorA[0] - s.anchor[0], tempVectorA[1] - s.anchor[1], tempVectorA[2] - s.anchor[2]);
              
              GameCanvas.lerpVec3(tempVectorB, s.anchor, tempVectorA, -d, 0, -this.speed);
              if (d > 64) {
                GameCanvas.copyVec(s.anchor, tempVectorA);
              }
              g.setColor(this.colour);
              g.drawLine(tempVectorB[0] >> 16, tempVectorB[1] - tempVectorB[2] >> 16, tempVectorA[0] >> 16, tempVectorA[1] - tempVectorA[2] >> 16);
            }
            break;
        }
    }
    
    
    private void resolve(RenderState s, int[] v)
    {
        // Mode 0 sums vector and source into the shared defaultVector, so the result follows the
        // owner; mode 1 uses vector as an absolute position; the segment offset is added last.
        int[] base = defaultVector;
        switch (this.mode) {
          case 0: 
            GameCanvas.addVec(base, s.vector, s.getSourceVector());
            break;
          case 1: 
            base = s.vector;
        }
        GameCanvas.addVec(v, base, s.offsetVector);
    }
}
