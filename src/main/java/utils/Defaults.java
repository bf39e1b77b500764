package utils;

public interface Defaults {

	public static final ApplicationState defaultState = new DefaultAdapter();

}
