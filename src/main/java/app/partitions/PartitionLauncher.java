/*
 * Static hook that hands a partition name to the read-only partition screen opener.
 */
package app.partitions;

import atws.activity.partitions.ReadOnlyPartitionActivity;

public class PartitionLauncher {
   public static boolean roOpen;

   public static void openRoPartition(String partition) {
      ReadOnlyPartitionActivity.openROPartition(partition);
   }
}
