package com.ixlevan.android.service.request;

import android.content.Context;

import com.ixlevan.android.service.response.RestPageResponse;

import java.lang.reflect.Type;

/**
 * One page of a paged list: the path gets "page" and "perPage" query parameters. After a response
 * hasMore() tells whether the server has further pages, and createNextPageRequest() asks for the
 * next one with the same listener.
 */
public class RestPageRequest<T> extends RcRestRequest<T> {

    private final int mPerPage;
    private int mPage = 1;
    private Context mContext;

    public RestPageRequest(int pathResId, int perPage, Type type, HttpMethod method, String logTag, HttpPriority priority) {
        super(pathResId, type, method, logTag, priority);
        mPerPage = perPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getPage() {
        return mPage;
    }

    @Override
    public void executeRequestWithGivenPath(Context context, String path) {
        mContext = context;
        super.executeRequestWithGivenPath(context, path + (path.contains("?") ? "&" : "?") + "page=" + mPage + "&perPage=" + mPerPage);
    }

    public boolean hasMore() {
        if (!(mResponseData instanceof RestPageResponse)) {
            return false;
        }
        RestPageResponse.Paging paging = ((RestPageResponse<?>) mResponseData).getPaging();
        return paging != null && paging.page < paging.totalPages;
    }

    public RestPageRequest<T> createNextPageRequest() {
        RestPageRequest<T> next = new RestPageRequest<T>(mRequestId, mPerPage, mType, getMethod(), mApiNameLogTag, getHttpPriority());
        next.setPage(mPage + 1);
        next.registerOnRequestListener(mListener);
        return next;
    }
}
