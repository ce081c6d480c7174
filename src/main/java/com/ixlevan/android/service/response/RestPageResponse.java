/*
 * A generic holder for one page; RestPageRequest.hasMore reads paging and treats a null paging as
 * the last page.
 */
package com.ixlevan.android.service.response;

/**
 * One page of a paged list: {"records":[..],"paging":{"page":..,"totalPages":..,..}}.
 */
public class RestPageResponse<T> extends AbstractResponse {

    public static class Paging {
        public int page;
        /**
         * hasMore is true while page is below totalPages: page 2 of 3 has more.
         */
        public int totalPages;
        public int perPage;
        public int totalElements;
    }

    private T[] records;
    private Paging paging;

    public T[] getRecords() {
        return records;
    }

    public Paging getPaging() {
        return paging;
    }
}
