/*
 * Orders settings by title: each element is cast to SettingsSearcher.SearchableSetting, and
 * Kotlin's compareValues puts null titles first.
 */
package atws.shared.activity.config;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import app.settings2.SettingsSearcher;

public final class TitleComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T o1, T o2) {
        return ComparisonsKt.compareValues(((SettingsSearcher.SearchableSetting) o1).title(),
                ((SettingsSearcher.SearchableSetting) o2).title());
    }
}
