/*
 * Public mutable fields only, grouping operations and old and new PartitionInfo under one name.
 */
package unnamed;

import java.util.ArrayList;

public final class PartitionUpdate {
    public ArrayList<InstallOperation> operations;
    public String partitionName;
    public PartitionInfo newInfo;
    public PartitionInfo oldInfo;
}
