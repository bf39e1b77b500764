/*
 * Getter and setter pairs for the bounds of a long range, implemented by MinMax.
 */
package app.chart.model;

public interface MinMaxAccessor {
    
        long getMin();
        long getMax();
        
        void setMax(long max);
        void setMin(long min);
}
