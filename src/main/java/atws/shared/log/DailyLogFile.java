package atws.shared.log;

public class DailyLogFile {
}
