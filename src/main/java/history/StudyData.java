/*
 * Holds one study's configuration string, any error text and its output lines, and folds newer
 * data for the same study into those lines. Each merge or update method picks the study in the
 * given list whose configuration string equals this one. It then pairs lines by line id and leaves
 * the per-line work to StudyLineData.
 */
package history;

import app.chart.model.StudyConfigs;
import app.text.CommonUtils2;
import utils.Provider;

import java.util.ArrayList;
import java.util.List;

public class StudyData implements Provider<StudyData> {
    public final String studyConfig;

    /**
     * Kept in insertion order, so getLine(i) returns the i-th line added.
     */
    public final List<StudyLineData> lines = new ArrayList<StudyLineData>();
	public String studyError;

    public StudyData(String studyConfig) {
        super();
        this.studyConfig = studyConfig;
    }



	public void addLine(StudyLineData line) {
    	lines.add(line);
    }

    /**
     * Only the first study with an equal configuration is used. Each local line is merged with
     * every counterpart that has the same line id. Lines left unpaired are merged with null, and
     * if dstc is null or has no equal study, that happens to every line.
     */
    public void mergeLines(List<StudyData> dstc, int mode, boolean pan) {
    	  // Working copy of the lines still waiting for a counterpart. Removing matched lines from
    	  // it leaves the lines field itself unchanged.
    	  List<StudyLineData> present = new ArrayList<>(lines);

    	  if (dstc != null) {
    		for (StudyData studyData : dstc) {
				if (CommonUtils2.equalStrings(studyConfig, studyData.studyConfig) ) {

					// Walks backwards, so removing the current entry does not shift the indexes
					// still to be visited.
					for (int i = present.size() - 1; i >= 0; i--) {
						StudyLineData p = present.get(i);
						for (StudyLineData c : studyData.lines) {
							if (CommonUtils2.equalStrings(c.getLineId(), p.getLineId())) {
								p.mergeLine(c, mode, pan);
								present.remove(p);
							}
						}
					}
					// Stops after the first study with an equal configuration, so later duplicates
					// in dstc are ignored.
					break;
				}
			}

    	  }

    	  // lines without a counterpart are merged with nothing
    	  for (StudyLineData a : present) {
    		  a.mergeLine(null, mode, pan);
    	  }
    }

	public String getColor() {
		// Returns null when StudyConfigs.findStudy finds no study with this name, otherwise a
		// fixed black colour string.
		return StudyConfigs.findStudy(getStudyName()) == null ? null : "#000000";
	}

    public StudyLineData getLine(int i) {
        return lines.get(i);
    }

    public String getStudyName() {
        // The study name is the text before the first '|', or the whole string when there is none.
        // For example, "EMA|20" gives "EMA".
        int indexOf = studyConfig.indexOf('|');

        return indexOf == -1 ? studyConfig : studyConfig.substring(0, indexOf);
    }

    public int getLineCount() {
        return lines.size();
    }

	/**
	 * Unlike mergeLines, lines with no counterpart are left untouched, and studies must not be
	 * null.
	 */
	public void updatePan(List<StudyData> studies,
			TimeSeriesPan backward) {
		for (StudyData studyData : studies) {
			if (CommonUtils2.equalStrings(studyConfig, studyData.studyConfig)) {
				
				for (StudyLineData p : lines) {
					for (StudyLineData c : studyData.lines) {
						if (CommonUtils2.equalStrings(c.getLineId(), p.getLineId())) {
							p.mergePan(c, backward);
						}
					}
				}

				break;
			}
		}
	}



	public String getStudyConfig() {
		return studyConfig;
	}

	public void setStudyError(String studyError) {
		this.studyError = studyError;
	}


    /**
     * Same pairing as updatePan, but it calls updateLine with the given type. Unmatched lines are
     * not touched.
     */
    public void updateLines(List<StudyData> dstc, int type) {
		for (StudyData studyData : dstc) {
			if (CommonUtils2.equalStrings(studyConfig, studyData.studyConfig)) {
				
				for (StudyLineData p : lines) {
					for (StudyLineData c : studyData.lines) {
						if (CommonUtils2.equalStrings(c.getLineId(), p.getLineId())) {
							p.updateLine(c, type);
						}
					}
				}
				
				break;
			}
		}
	}

	@Override
	public String toString() {
		return "StudyData [m_studyConfig=" + studyConfig + ", m_studyError="
				+ studyError + ", m_lines=" + lines + "]";
	}

    /**
     * Copy constructor that gives each line its own instance through StudyLineData.get().
     */
    public StudyData(StudyData a) {
    	this(a.studyConfig);
    	this.studyError = a.studyError;
    	for (StudyLineData c : a.lines) {
			StudyLineData get = c.get();
			addLine(get);
		}
    }
    
    @Override
    public StudyData get() {
        return new StudyData(this);
    }

    /**
     * Builds each line with the StudyLineData constructor that takes mode and pan, not by plain
     * copying.
     */
    public StudyData(StudyData a, int mode, TimeSeriesPan pan) {
    	this(a.studyConfig);
    	this.studyError = a.studyError;
    	for (StudyLineData c : a.lines) {
			StudyLineData get = new StudyLineData(c, mode, pan) ;
			addLine(get);
		}
	}

	
}
