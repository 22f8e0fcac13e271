package com.dalrolia.smallapp.recentapp.task;

/**
 * Runnable work unit tagged with an integer type fixed at construction.
 */
public abstract class AppItem implements Runnable {


    public int type;

    public AppItem(int type) {
        this.type = type;
    }

}
