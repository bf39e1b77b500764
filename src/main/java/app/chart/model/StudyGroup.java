/*
 * Named container of studies whose mutable list is handed directly to callers. Equality and hash
 * code use only the id, so two groups with the same id but different names count as equal, which
 * the contains checks on group lists rely on.
 */
package app.chart.model;

import java.util.ArrayList;
import java.util.List;

public class StudyGroup {
    public final String id;
    public final String name;
    public final List<StudySettings> studies = new ArrayList<StudySettings>();

    
    public StudyGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }
    
    public void addStudy(StudySettings study) {
        studies.add(study);
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public List<StudySettings> getStudies() {
        return studies;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StudyGroup && ((StudyGroup) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
