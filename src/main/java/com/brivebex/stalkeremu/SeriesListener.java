package com.brivebex.stalkeremu;

/**
 * Callback for opening a series by its seq string, or for cancelling.
 */
public interface SeriesListener {
    void onOpenSerie(String seqString);

    void onCancelSerie();
}
