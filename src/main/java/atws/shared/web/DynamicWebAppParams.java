package atws.shared.web;

public class DynamicWebAppParams {
}
