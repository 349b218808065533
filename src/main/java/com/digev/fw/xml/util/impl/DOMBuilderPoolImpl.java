/*
 * Hands out builders from a stack of idle ones and counts every builder it has ever created.
 * getBuilder waits while none is idle and the count has reached maxSize; otherwise it pops an idle
 * builder or creates one. returnBuilder resets a builder, pushes it back and wakes one waiter.
 * Both methods synchronize on the pool, which guards the stack and the count.
 */
package com.digev.fw.xml.util.impl;

import com.digev.fw.exception.ErrorCode;
import com.digev.fw.exception.GException;
import com.digev.fw.xml.util.DOMBuilderPool;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Pool of document builders: starts with initialSize builders, creates more on demand up to
 * maxSize, and beyond that makes a caller wait until one is returned.
 */
public class DOMBuilderPoolImpl implements DOMBuilderPool {
    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    private final Deque<DocumentBuilder> idle = new ArrayDeque<DocumentBuilder>();
    private final int maxSize;
    /**
     * Includes the builders made up front and never goes down.
     */
    private int created;

    public DOMBuilderPoolImpl(int initialSize, int maxSize, boolean namespaceAware, boolean validating) throws GException {
        this.maxSize = maxSize;
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        // An initialSize above maxSize still creates every one of them, after which the pool never
        // creates more.
        for (int i = 0; i < initialSize; i++) {
            idle.push(newBuilder());
        }
    }

    public synchronized DocumentBuilder getBuilder() throws GException {
        // The condition is rechecked after each wake-up; with (1, 1), as Main uses it, a second
        // caller waits until the first builder is returned.
        while (idle.isEmpty() && created >= maxSize) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the wait is abandoned with a GException.
                Thread.currentThread().interrupt();
                throw new GException(ErrorCode.ERR_UNEXPECTED, e);
            }
        }
        return idle.isEmpty() ? newBuilder() : idle.pop();
    }

    public synchronized void returnBuilder(DocumentBuilder builder) {
        // reset restores the builder to its state at creation, so the next user does not inherit
        // the previous user's settings.
        builder.reset();
        idle.push(builder);
        // One returned builder can serve one waiter, so a single waiter is woken.
        notify();
    }

    private DocumentBuilder newBuilder() throws GException {
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Counted only after creation succeeds, so a failed creation does not use up room
            // below maxSize.
            created++;
            return builder;
        } catch (ParserConfigurationException e) {
            throw new GException(ErrorCode.ERR_UNEXPECTED, e);
        }
    }
}
