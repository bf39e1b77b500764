package atws.shared.cqe;

public class BaseCqePendingTasksBottomSheetFragment {
}
