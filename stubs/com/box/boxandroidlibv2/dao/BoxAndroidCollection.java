// Stand-in for the Box Android SDK's BoxAndroidCollection: one page of items and the total count.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.util.ArrayList;

public class BoxAndroidCollection {
    private final ArrayList<BoxTypedObject> entries;
    private final Integer totalCount;

    public BoxAndroidCollection(ArrayList<BoxTypedObject> entries, Integer totalCount) {
        this.entries = entries;
        this.totalCount = totalCount;
    }

    public ArrayList<BoxTypedObject> getEntries() {
        return entries;
    }

    public Integer getTotalCount() {
        return totalCount;
    }
}
