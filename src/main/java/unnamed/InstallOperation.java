/*
 * Public mutable fields only; the lists stay null until a caller assigns them.
 */
package unnamed;

import java.util.ArrayList;

public final class InstallOperation {
    public long dataLength;
    public long dataOffset;
    public ArrayList<Extent> dstExtents;
    public ArrayList<Extent> srcExtents;
    public int type;
}
