/*
 * The constructor copies each performance point's x and y into points, keeping nulls as gaps.
 * splitAtZeroCrossings then builds segments from points, and getSegments returns that same list,
 * not a copy. segments is never cleared, so a second split call appends every segment again.
 */
package math.curve;

import android.graphics.PointF;

import app.options.PerformancePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list of points into segments at null entries and inserts a point on the x-axis
 * wherever a segment crosses it. Segments with fewer than two points are dropped.
 */
public class CurveSplitter {

    public final List<PointF> points = new ArrayList<PointF>();
    public final List<List<PointF>> segments = new ArrayList<List<PointF>>();

    public CurveSplitter(List<PerformancePoint> ppList) {
        for (PerformancePoint performancePoint : ppList) {
            if (performancePoint == null) {
                points.add(null);
            } else {
                points.add(new PointF(performancePoint.getX(), performancePoint.getY()));
            }
        }
    }

    public void splitAtZeroCrossings() {
        List<PointF> currentList = new ArrayList<PointF>();
        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            if (point == null) {
                // Runs of a single point are dropped here: points A, B, null, C, null, D, E give
                // the segments A-B and D-E.
                if (currentList.size() > 1) {
                    segments.add(currentList);
                }
                currentList = new ArrayList<PointF>();
            } else {
                currentList.add(point);
            }
        }
        if (currentList.size() > 1) {
            segments.add(currentList);
        }

        for (List<PointF> segment : segments) {
            int currentSize = segment.size();
            if (currentSize > 1) {
                PointF previousPoint = segment.get(0);
                for (int i = 1; i < currentSize; i++) {
                    PointF currentPoint = segment.get(i);
                    float py = previousPoint.y;
                    float cy = currentPoint.y;
                    // The comparisons are strict, so a point lying exactly on the axis adds
                    // nothing, since it already marks the crossing.
                    if ((py > 0f && cy < 0f) || (py < 0f && cy > 0f)) {
                        // x-axis crossed
                        float px = previousPoint.x;
                        float cx = currentPoint.x;
                        float absPy = Math.abs(py);
                        float absCy = Math.abs(cy);
                        // Linear interpolation: from (0, 2) to (4, -6), delta is 2/8 = 0.25 and
                        // the new point is (1, 0).
                        float delta = absPy / (absPy + absCy);
                        float zeroCrossPointX = px + (cx - px) * delta;
                        segment.add(i, new PointF(zeroCrossPointX, 0f));
                        // Keeps i on the shifted current point and grows the bound, so the loop's
                        // increment moves on to the next original point.
                        i++;
                        currentSize++;
                    }
                    previousPoint = currentPoint;
                }
            }
        }
    }

    public List<List<PointF>> getSegments() {
        return segments;
    }
}
