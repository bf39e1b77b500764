package atws.shared.log;

public class AndroidLogSink {
}
