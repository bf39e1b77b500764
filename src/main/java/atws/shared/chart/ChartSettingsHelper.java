/*
 * Restores chart study configuration from persistent settings. Group and study configs are loaded
 * into StudyConfigs first, the user study config is applied over them, and then markFirstRun
 * records the preselected flag.
 */
package atws.shared.chart;

import atws.shared.persistent.TwsPersistentSettings;

import app.chart.model.StudyConfigs;

/**
 * Applies the persisted chart study settings.
 */
public class ChartSettingsHelper {
   public interface ChangeListener {
      void onChanged();
   }

   public static void applyDefaults() {
      StudyConfigs.loadConfig(TwsPersistentSettings.instance.getChartStudyGroupConfig(), TwsPersistentSettings.instance.getChartStudyConfig());
      StudyConfigs.applyUserConfig(TwsPersistentSettings.instance.getChartUserStudiesConfig());
      markFirstRun();
   }

   /**
    * Sets the flag only when it is still unset and some study is selected; nothing here clears it.
    */
   public static void markFirstRun() {
      if (!TwsPersistentSettings.instance.isFirstChartStudyPreselected()
              && StudyConfigs.hasSelectedStudies()
              ) {
         TwsPersistentSettings.instance.setFirstChartStudyPreselected(true);
      }
   }

}
