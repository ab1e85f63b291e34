/*
 * Holds one shared instance with listeners kept through weak references, both in a flat list and
 * in lists grouped by int key, plus a queue of tasks, a lock object and a paused flag.
 */
package com.android.sdk;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class Session {

    private static final Session instance = new Session();

    private final SparseArray<ArrayList<WeakReference<Object>>> sparseListeners = new SparseArray<>();
    private final ArrayList<WeakReference<Object>> listeners = new ArrayList<>();

    private final Queue<Runnable> tasks = new LinkedList<>();
    private final Object lock = new Object();

    private boolean paused = false;
}
