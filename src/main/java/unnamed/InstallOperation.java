package unnamed;

import java.util.ArrayList;

/**
 * Plain mutable record. The extent lists stay null until assigned.
 */
public final class InstallOperation {
    public long dataLength;
    public long dataOffset;
    public ArrayList dstExtents;
    public ArrayList srcExtents;
    public int type;
}
