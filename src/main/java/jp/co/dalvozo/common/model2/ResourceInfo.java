/*
 * Mutable holder for a byte array, a name and an array of HitEntry search hits, of which only the
 * hits can be read back here.
 */
package jp.co.dalvozo.common.model2;

public class ResourceInfo {

    private byte[] data;
    private HitEntry[] hits;
    private String name;

    public void setHits(HitEntry[] hitEntryArr) {
        hits = hitEntryArr;
    }

    public void setName(String strName) {
        name = strName;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public HitEntry[] getHits() {
        return hits;
    }
}
