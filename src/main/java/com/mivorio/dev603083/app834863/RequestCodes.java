package com.mivorio.dev603083.app834863;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents made from equal
 * intents are not merged.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
