package utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts in place, on the calling thread.
 */
public class DefaultAppServicesListener implements AppServicesListener {

    @Override
    public <T> void sort(List<T> rows, Comparator<? super T> comparator) {
        Collections.sort(rows, comparator);
    }
}
