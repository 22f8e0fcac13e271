/*
 * Stores a public, mutable row position; subclasses supply run, and callers can read or update
 * positionTag.
 */
package com.dalrolia.smallapp.recentapp.task;

/**
 * Runnable work unit for one list row, tagged with the row position it was queued for.
 */
public abstract class RowLoadTask implements Runnable {


    public int positionTag;

    public RowLoadTask(int positionTag) {
        this.positionTag = positionTag;
    }

}
