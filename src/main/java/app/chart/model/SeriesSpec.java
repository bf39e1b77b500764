/*
 * Holds a series name with count and depth settings and a tag list; only count and depth have
 * setters, and tags stays null unless the public field is assigned.
 */
package app.chart.model;

import java.util.List;

public class SeriesSpec {
    public String name;
    public int count;
    public int depth;
    public List<String> tags;

    public int getCount() {
        return this.count;
    }

    public SeriesSpec(String name) {
        this.name = name;
    }

    public int getDepth() {
        return this.depth;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
