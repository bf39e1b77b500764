package utils;

import java.util.Comparator;
import java.util.List;

/**
 * Receives work that the app's services hand to the host.
 */
public interface AppServicesListener {

    <T> void sort(List<T> rows, Comparator<? super T> comparator);
}
