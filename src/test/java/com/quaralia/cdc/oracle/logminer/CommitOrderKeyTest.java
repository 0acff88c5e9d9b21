/*
 * Pins the sort order of CommitOrderKey: newest first by commit SCN, then by row id, both compared
 * as strings. The third constructor argument plays no part in compareTo.
 */
package com.quaralia.cdc.oracle.logminer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CommitOrderKeyTest {

    @Test
    public void ranksTheLatestCommitScnAndRowIdFirstComparingText() {
        List<CommitOrderKey> list = new ArrayList<>(Arrays.asList(new CommitOrderKey("100", "AAB", 0),
                new CommitOrderKey("200", "AAA", 1), new CommitOrderKey("100", "AAC", 2), new CommitOrderKey("9", "AAA", 3)));
        // As text, "9" > "200" > "100". Within 100, AAC comes before AAB, giving the index order
        // 3, 1, 2, 0.
        Collections.sort(list);
        List<Integer> order = new ArrayList<>();
        for (CommitOrderKey item : list) {
            order.add(item.index);
        }
        // "9" ranks above "200" and "100" as text.
        assertEquals(Arrays.asList(3, 1, 2, 0), order);
        // Equal SCN and row id compare as 0 whatever the index, so the stable Collections.sort
        // keeps such keys in input order.
        assertEquals(0, new CommitOrderKey("1", "A", 0).compareTo(new CommitOrderKey("1", "A", 5)));
    }
}
