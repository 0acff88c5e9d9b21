/*
 * Sort key that orders records by commit SCN, then by row id, both descending by plain string
 * comparison; two keys with equal SCN and row id compare as equal whatever their index.
 */
package com.quaralia.cdc.oracle.logminer;

/*
 * 自定义类，进行排序
 * */
class CommitOrderKey implements Comparable<CommitOrderKey> {
    String commitscn;
    String rowid;
    int index;

    CommitOrderKey(String commitscn, String rowid, int index) {
        this.commitscn = commitscn;
        this.rowid = rowid;
        this.index = index;
    }

    @Override
    //按commitscn、rowid降序比较
    public int compareTo(CommitOrderKey o) {
        // The comparison is by text, not by number, so "9" sorts ahead of "10" in this descending
        // order.
        if (this.commitscn.compareTo(o.commitscn) < 0)
            return 1;
        else if (this.commitscn.compareTo(o.commitscn) == 0) {
            if (this.rowid.compareTo(o.rowid) < 0)
                return 1;
            else if (this.rowid.compareTo(o.rowid) == 0)
                return 0;
            else return -1;
        } else
            return -1;
    }
}
