/**
 * Holds the per-instance state that a Track reads and writes while it plays. This covers the
 * source whose position it follows, its own start and anchor vectors, an offset that animated
 * segments set, per-key countdowns and randomised per-segment values. reset empties it so it can
 * be reused.
 */
public final class RenderState {
    public Track track;
    public int position;
    public Object source;
    public int[] offsetVector = new int[3];
    public int[] vector = new int[3];
    public int[] anchor = new int[3];
    public int[] values = new int[8];
    public int[][] segmentValues = new int[8][4];
    private int[] scales = new int[3];
    
    public final void reset() {
        this.track = null;
        this.position = 0;
        this.source = null;
        GameCanvas.zeroVec(this.vector);
        GameCanvas.zeroVec(this.anchor);
        GameCanvas.zeroVec(this.offsetVector);
        // 65536 is 1.0 in the 16.16 fixed point that Track uses for coordinates.
        this.scales[0] = 65536;
        this.scales[1] = 65536;
        this.scales[2] = 65536;
        for (int i = 0; i < this.values.length; i++) {
         this.values[i] = 0;
        }
        for (int i = 0; i < this.segmentValues.length; i++) {
            for (int j = 0; j < this.segmentValues[i].length; j++) {
                this.segmentValues[i][j] = 0;
            }
        }
    }
    
    public final int[] getSourceVector()
    {
        if (null == this.source) {
            return GameCanvas.originVector;
        }
        if (this.source instanceof Gangster) {
            return ((Gangster)this.source).pose;
        }
        // Any other non-null source must be an int[], or the cast throws.
        return (int[])this.source;
    }


    public final void setParameter(int paramCode, int paramValue) {
        // Codes 1 to 3 set the offset axes and codes 4 to 6 set the scales; any other code,
        // including 0, is ignored.
        switch (paramCode) {
          case 1: 
            this.offsetVector[0] = paramValue;
            return;
          case 2: 
            this.offsetVector[1] = paramValue;
            return;
          case 3: 
            this.offsetVector[2] = paramValue;
            return;
          case 4: 
            this.scales[0] = paramValue;
            return;
          case 5: 
            this.scales[1] = paramValue;
            return;
          case 6: 
            this.scales[2] = paramValue;
            break;
        }
    }
}
