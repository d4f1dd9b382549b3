package com.mivorio.dev603083.app834863;

/**
 * How a remote episode is played: streamed at once, or downloaded first. The preference stores
 * the name.
 */
public enum StreamMode
{
    STREAM,
    DOWNLOAD
}
