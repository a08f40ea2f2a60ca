/*
 * Walks a flat array of x,y map coordinates as a sequence of path segments, optionally mapping
 * each point through an AffineTransform. The three nested walkers share the cursor state: typeIdx
 * counts segments, pointIdx is the offset of the current segment's first value in mapCoord, and
 * currType is its type. Open emits a move followed by lines, Closed does the same and ends with a
 * close, and Indexed takes each type from a byte array. reset sets the transform and rewinds the
 * cursor, and a walk then loops on isDone, currentSegment and next.
 */
package no.welraria.giscore;

import java.awt.geom.AffineTransform;

/**
 * Iterate over coordinates for polylines and segments.
 * Recognizes the following segment types:
 * <ul>
 * <li>SEG_MOVETO  (=0)</li>
 * <li>SEG_LINETO  (=1)</li>
 * <li>SEG_QUADTO  (=2)</li>
 * <li>SEG_CUBICTO (=3)</li>
 * <li>SEG_CLOSE (=4)</li>
 * </ul>
 */
public abstract class LineIterator implements Coord2dIterator {

    /**
     * Float values each segment type consumes from mapCoord, indexed by type: two for a move or
     * line, four for a quadratic, six for a cubic and none for a close.
     */
    private static final int[] curvesize = new int[]{2, 2, 4, 6, 0};

    private static final int MIN_XY = -16384;
    private static final float MIN_XY_F = (float) MIN_XY;
    private static final double MIN_XY_D = (double) MIN_XY;
    private static final int MAX_XY = 16383;
    private static final float MAX_XY_F = (float) MAX_XY;
    private static final double MAX_XY_D = (double) MAX_XY;
    int currType;
    int typeIdx = 0;
    int pointIdx = 0;
    float[] tmpFloat;
    float[] mapCoord;
    int noCoord;
    int noTypes;
    AffineTransform at;
    ShapeData shapeData;

    /**
     * Private, so only the nested classes can extend it; noCoord is the point count, e.g. 6 floats
     * give 3 points, and an odd trailing value is not counted.
     */
    private LineIterator(float[] someMapCoord) {
        mapCoord = someMapCoord;
        noCoord = mapCoord.length >> 1;
        tmpFloat = new float[2];
    }


    public void reset(AffineTransform anAt, ShapeData aShapeData) {
        shapeData = aShapeData;
        // Without shape data the given transform is used as is, and null means raw coordinates;
        // otherwise a copy of the view transform is concatenated with it, so points pass through
        // anAt first and then the view transform.
        if (shapeData == null) {
            at = anAt;
        } else {
            at = new AffineTransform(shapeData.getViewTransform());
            if (anAt != null) {
                at.concatenate(anAt);
            }
        }
        typeIdx = 0;
        pointIdx = 0;
        // The first segment is reported as type 0, a move.
        currType = 0;
    }

    public static class Open extends LineIterator {

        public Open(float[] someMapCoord) {
            super(someMapCoord);
            noTypes = noCoord;
        }

        /**
         * Done once typeIdx reaches noCoord, giving one segment per point: with 3 points, indexes
         * 0, 1 and 2 are a move and two lines.
         */
        public final boolean isDone() {
            if (typeIdx <= noCoord - 1) {
                return false;
            }
            return true;
        }

        public final void next() {
            //segment type will be 1 for all segments after the first SEG_MOVTO
            currType = 1;
            // Every step consumes one point, since a move and a line each take two floats.
            pointIdx += curvesize[currType];
            typeIdx++;
        }
    }

    public static class Closed extends LineIterator {

        public Closed(float[] someMapCoord) {
            super(someMapCoord);
            noTypes = noCoord;
        }

        public final boolean isDone() {

            // One extra segment past the last point: with 3 points the walk is move, line, line,
            // close, and it stops when typeIdx reaches 4.
            if (typeIdx <= noCoord) {
                return false;
            }
            return true;
        }

        public final void next() {
            typeIdx++;
            if (typeIdx <= noCoord - 1) {
                currType = 1;
            } else {
                currType = 4;
            }
            // A close adds nothing, so pointIdx stays on the last point while the close is
            // current.
            pointIdx += curvesize[currType];
        }
    }

    public static class Indexed extends LineIterator {

        private byte[] segTypes;

        public Indexed(float[] someMapCoord, byte[] someSegTypes) {
            super(someMapCoord);
            segTypes = someSegTypes;
            noTypes = segTypes.length;
        }

        public final boolean isDone() {
            return typeIdx >= noTypes;
        }

        public final void next() {
            // A no-op once finished, so pointIdx never moves past the data.
            if (typeIdx >= noTypes) {
                return;
            }
            // Advances by the size of the segment being left, then loads the type of the new
            // current segment; after the last one currType keeps its old value.
            int type = segTypes[typeIdx++];
            pointIdx += curvesize[type];
            if (typeIdx < noTypes) {
                currType = segTypes[typeIdx];
            }
        }
    }

    public final int getWindingRule() {
        return 1;
    }

    public final int currentSegment(float[] coords) {

        // Fills coords with numVal / 2 points of the current segment; a close has none, so coords
        // are left untouched and only the type is returned.
        if (typeIdx <= noTypes) {
            int numVal = curvesize[currType];


            if (at != null && numVal > 0) {
                at.transform(mapCoord, pointIdx, coords, 0, numVal / 2);
            } else {
                System.arraycopy(mapCoord, pointIdx, coords, 0, numVal);
            }
        }
        return currType;
    }

    public final int currentSegment(double[] coords) {
        if (typeIdx <= noTypes) {
            int numVal = curvesize[currType];

            if (at != null && numVal > 0) {
                // Same as the float version, but without a transform the values are widened to
                // double one by one.
                at.transform(mapCoord, pointIdx, coords, 0, numVal / 2);
            } else {
                for (int i = 0; i < numVal; i++) {
                    coords[i] = mapCoord[pointIdx + i];
                }
            }
        }
        return currType;
    }

    public final int currentIndex() {
        return typeIdx;
    }

    public final int[] fromToIndexes() {
        // Reports only the current segment index, the same value as currentIndex.
        int[] indexes = new int[1];
        indexes[0] = typeIdx;
        return indexes;
    }

    public final boolean canEdit() {
        return false;
    }

}
