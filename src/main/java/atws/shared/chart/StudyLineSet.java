package atws.shared.chart;

public class StudyLineSet {
}
