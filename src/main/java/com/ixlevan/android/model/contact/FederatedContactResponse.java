/*
 * Wraps one page of company contacts: the records list and a Paging object with the page number
 * and page count. Both may be null when the reply lacks them, so callers check before reading
 * records or paging.
 */
package com.ixlevan.android.model.contact;

import java.util.List;

/**
 * A page of company contacts.
 */
public class FederatedContactResponse {
    private Paging paging;
    private List<FederatedContact> records;

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public List<FederatedContact> getRecords() {
        return records;
    }

    public void setRecords(List<FederatedContact> records) {
        this.records = records;
    }

    /** Which page this is, of how many. */
    public static class Paging {
        /**
         * Plain ints that read 0 when unset, so a zero totalPages cannot be told apart from a
         * missing value.
         */
        private int page;
        private int totalPages;

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }
    }
}
