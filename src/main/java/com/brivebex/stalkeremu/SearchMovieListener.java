package com.brivebex.stalkeremu;

/**
 * Callback for starting a movie search and for its end.
 */
public interface SearchMovieListener {
    void onSearch(String vodName, String abc);

    void onSearchDone();
}
