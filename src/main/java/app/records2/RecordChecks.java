/*
 * Static checks on records and settings: whether the persistent feature applies, and whether a bag
 * record's related records are all options.
 */
package app.records2;

import atws.shared.persistent.TwsPersistentSettings;

import app.contract3.SecType;

import control.Control;
import control.Record;

import java.util.List;

public class RecordChecks
{
  public static boolean isPersistentEnabled()
  {
    return (Control.getInstance().getAllowedFeatures().isAvailable()) && (!TwsPersistentSettings.instance.isDefaultToOptionsChain());
  }
  
  public static boolean allRecordsMatch(Record record)
  {
    SecType localSecType = SecType.fromCode(record.getSecType());
    List<Record> localList = record.getRelatedRecords();
    // allMatch is true on an empty stream, so a bag with no related records still passes. Non-bag
    // records fail before the list is streamed.
    return (SecType.isBag(localSecType)) && (localList.stream().allMatch(relatedRecord -> isEligible(relatedRecord)));
  }
  
  public static boolean isEligible(Record record)
  {
    return SecType.isOption(SecType.fromCode(record.getSecType()));
  }
}
