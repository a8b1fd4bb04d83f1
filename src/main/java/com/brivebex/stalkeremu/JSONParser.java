package com.brivebex.stalkeremu;

/**
 * Only constructed by HomeActivity; it has no members of its own.
 */
public class JSONParser {
}
