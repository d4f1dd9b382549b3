package com.mivorio.dev603083.app834863;

/**
 * Where a banner sits on its screen; AdManager passes the name to the ad network with the request.
 */
public enum AdPlacement {
    DEFAULT, CONTENT, BOTTOM
}
