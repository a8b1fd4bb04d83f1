package com.brivebex.stalkeremu.Models;

/**
 * A catch-up channel; only named as the element type of ChannelManager's catch-up list.
 */
public class CatchUpChannel {
}
